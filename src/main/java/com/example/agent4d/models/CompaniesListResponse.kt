/*
 * Holds one list entry: code and title strings and an integer is_close.
 */
package com.example.agent4d.models

data class CompaniesListResponse(
    val code:String,
    val title:String,
    val is_close: Int
)
