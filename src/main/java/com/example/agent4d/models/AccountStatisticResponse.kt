/*
 * Outer wrapper whose only field nests the statistic payload.
 */
package com.example.agent4d.models

data class AccountStatisticResponse(
        val data: AccountStatisticDataResponse
)
