package com.example.agent4d.models

/**
 * Wraps RegisterDataResponse under data; the change-password reply.
 */
data class RegisterResponse(
    val data: RegisterDataResponse
)
