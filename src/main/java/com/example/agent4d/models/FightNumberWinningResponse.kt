/*
 * Wraps exactly one FightNumberWinningDataResponse under a single non-null data field.
 */
package com.example.agent4d.models

data class FightNumberWinningResponse(
    val data: FightNumberWinningDataResponse
)
