/*
 * Holds one inbox entry as immutable values, which InboxListResponse wraps under its Bet property.
 */
package com.example.agent4d.models

/**
 * Every property is non-null, so each value must be supplied when an instance is built.
 */
data class InboxListItemResponse (
    val id: Int,
    val user_id: Int,
    val account_id: Int,
    val game_format_id: Int,
    val package_id: Int,
    val no_id: String,
    val page_no: String,
    val no_hp: String,
    val grandtotal: Float,
    val note: String,
    val note_detail: String,
    val note_detail_discount: String,
    val active: Int,
    val status: Int,
    val created: String,
    val allow_void: Int,
    val qr_url: String,
    val qr_discount_url: String,
    val company_code: String
)
