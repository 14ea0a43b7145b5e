/*
 * Wraps exactly one GuideLineDataResponse under a single non-null data field.
 */
package com.example.agent4d.models

data class GuideLineResponse(
    val data: GuideLineDataResponse
)
