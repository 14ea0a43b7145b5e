package com.example.agent4d.models

/**
 * Same envelope as ResultDataResponse, with the recap rows as its payload.
 */
data class RecapDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: List<RecapListResponse>
)
