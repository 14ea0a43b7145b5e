/*
 * Carries status, message and link fields plus two note_detail strings, all immutable.
 */
package com.example.agent4d.models

data class BetVoidDataResponse(
    val msg:String,
    val status: Int,
    val link:String,
    val appversion:String,
    val device:String,
    val note_detail:String,
    val note_detail_discount:String
)
