/*
 * Wraps a status, message, link, app version, device and the list of Result entries.
 */
package com.example.agent4d.models

data class ResultDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: List<Result>
)
