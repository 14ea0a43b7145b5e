/*
 * Outer wrapper whose only field nests the balance payload.
 */
package com.example.agent4d.models

data class BalanceResponse(
        val data: BalanceDataResponse
)
