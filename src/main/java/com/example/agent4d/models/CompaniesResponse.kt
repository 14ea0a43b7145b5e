/*
 * Wraps one CompaniesDataResponse under a single data field, nothing more.
 */
package com.example.agent4d.models

data class CompaniesResponse(
    val data: CompaniesDataResponse
)
