/*
 * Wraps a ResultDataResponse under a single data field.
 */
package com.example.agent4d.models

data class ResultResponse(
    val data: ResultDataResponse
)
