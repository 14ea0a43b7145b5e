package com.example.agent4d.models

/**
 * Same envelope as TotalStakesDataResponse; the payload is the messages String.
 */
data class MeaningDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val messages: String
)
