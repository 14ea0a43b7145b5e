package com.example.agent4d.models

/**
 * The envelope fields alone, with no payload.
 */
data class RegisterDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String
)
