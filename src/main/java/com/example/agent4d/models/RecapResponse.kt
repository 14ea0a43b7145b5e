package com.example.agent4d.models

/**
 * Wraps RecapDataResponse under data, mirroring ResultResponse.
 */
data class RecapResponse(
    val data: RecapDataResponse
)
