/*
 * Account record whose three ids are fixed but whose other fields are mutable.
 */
package com.example.agent4d.models

data class Account(
    val id: Int,
    val parent_id: Int,
    val user_id: Int,
    var package_id: Int,
    var credit_limit: Float ,
    var balance: Float ,
    var game_format_id: Int
)
