/*
 * Same status fields as the agent list payload, but its data is one string.
 */
package com.example.agent4d.models

data class AccountStatisticDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: String
)
