package com.example.agent4d.models

/**
 * Wraps LoginCheckDataResponse under data; the session check reply.
 */
data class LoginCheckResponse(
    val data: LoginCheckDataResponse
)
