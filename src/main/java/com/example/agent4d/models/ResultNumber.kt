/*
 * Holds a number string with its id, date, day and period.
 */
package com.example.agent4d.models

data class ResultNumber(
    val id: Int,
    val date: String,
    val day: String,
    val period: String,
    val number: String
)
