/*
 * Holds one invoice record as an immutable value; every field except the Int id is a String, so
 * amounts such as total, commission or prize must be parsed before any arithmetic.
 */
package com.example.agent4d.models

data class Invoice(
    val id: Int,
    val draw_code: String,
    val company_name: String,
    val ticket_number: String,
    val created: String,
    val date: String,
    val game_name: String,
    val number: String,
    val total: String,
    val kei: String,
    val total_intake: String,
    val commission: String,
    val total_pay: String,
    val prize: String,
    val total_win_price: String,
    val bet_status: String,
    val allow_void: String,
)
