/*
 * Wraps one BetDataResponse under a single data field, adding nothing else.
 */
package com.example.agent4d.models

data class BetResponse(
    val data: BetDataResponse
)
