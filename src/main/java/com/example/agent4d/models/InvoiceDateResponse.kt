/*
 * Pairs a reply's status and message fields with the list of Invoice records carried in data.
 */
package com.example.agent4d.models

data class InvoiceDateResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val next_url: String,
    val data: List<Invoice>
)
