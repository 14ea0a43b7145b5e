package com.example.agent4d.models

/**
 * One recap row; str is the line shown as it is.
 */
data class RecapListResponse(
    val str: String
)
