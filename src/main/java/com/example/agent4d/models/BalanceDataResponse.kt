/*
 * Same status fields as the other payloads, carrying one messages string instead of data.
 */
package com.example.agent4d.models

data class BalanceDataResponse(
        val msg: String,
        val status: Int,
        val link: String,
        val appversion: String,
        val device: String,
        val messages: String
)
