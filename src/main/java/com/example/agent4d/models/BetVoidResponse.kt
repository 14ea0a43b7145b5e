/*
 * Wraps one BetVoidDataResponse under a single data field, nothing more.
 */
package com.example.agent4d.models

data class BetVoidResponse(
    val data: BetVoidDataResponse
)
