/*
 * Wraps a list of id and name pairs with status, message, link, version and device fields.
 */
package com.example.agent4d.models

data class AccountAgentDataResponse(
        val msg: String,
        val status: Int,
        val link: String,
        val appversion: String,
        val device: String,
        val data: List<AccountAgentListResponse>
)
