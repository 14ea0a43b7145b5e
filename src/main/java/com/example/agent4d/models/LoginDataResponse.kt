package com.example.agent4d.models

/**
 * The login envelope; on success it carries the session token and the user under data.
 */
data class LoginDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val token: String,
    val data: User
)
