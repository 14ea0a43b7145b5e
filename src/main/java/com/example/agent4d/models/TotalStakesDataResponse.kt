/*
 * Carries a status, message, link, app version, device and a messages string.
 */
package com.example.agent4d.models

data class TotalStakesDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val messages: String
)
