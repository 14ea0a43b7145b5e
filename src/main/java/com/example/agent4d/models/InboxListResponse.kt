/*
 * Wraps exactly one InboxListItemResponse under the capitalised property name Bet.
 */
package com.example.agent4d.models

data class InboxListResponse (
    val Bet: InboxListItemResponse
)
