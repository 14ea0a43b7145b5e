/*
 * Outer wrapper whose only field nests the agent list payload.
 */
package com.example.agent4d.models

data class AccountAgentResponse(
    val data: AccountAgentDataResponse
)
