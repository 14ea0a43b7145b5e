package com.example.agent4d.models

/**
 * Wraps WinningDataResponse under data, so the report is reached at data.messages.
 */
data class WinningResponse(
    val data: WinningDataResponse
)
