package com.example.agent4d.models

/**
 * Wraps MeaningDataResponse under data, so the text is reached at data.messages.
 */
data class MeaningResponse(
    val data: MeaningDataResponse
)
