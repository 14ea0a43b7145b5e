/*
 * One id and name pair, both held as strings, the id included.
 */
package com.example.agent4d.models

data class AccountAgentListResponse(
    val id: String,
    val name: String
)
