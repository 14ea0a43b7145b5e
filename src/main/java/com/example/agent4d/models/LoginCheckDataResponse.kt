/*
 * Carries the same status and message fields as InvoiceDateResponse, but with no data list.
 */
package com.example.agent4d.models

data class LoginCheckDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String
)
