/*
 * Wraps a TotalStakesDataResponse under a single data field.
 */
package com.example.agent4d.models

data class TotalStakesResponse(
    val data: TotalStakesDataResponse
)
