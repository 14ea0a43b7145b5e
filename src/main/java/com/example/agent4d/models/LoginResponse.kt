package com.example.agent4d.models

/**
 * Wraps LoginDataResponse under data, like the other replies.
 */
data class LoginResponse(
    val data: LoginDataResponse
)
