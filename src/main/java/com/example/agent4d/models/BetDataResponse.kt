/*
 * Carries status, message, link and id fields; phone_number and qr_url alone are reassignable.
 */
package com.example.agent4d.models

data class BetDataResponse(
    val msg:String,
    val status: Int,
    val link:String,
    val appversion:String,
    val device:String,
    val messages:String,
    val current_id:Int,
    var phone_number:String,
    var qr_url:String
)
