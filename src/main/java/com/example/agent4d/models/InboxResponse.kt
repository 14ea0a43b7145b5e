/*
 * Wraps one InboxDataResponse value in a non-null data property.
 */
package com.example.agent4d.models

data class InboxResponse(
    val data: InboxDataResponse
)
