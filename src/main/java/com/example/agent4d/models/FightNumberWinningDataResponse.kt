/*
 * Holds a reply's integer status plus five non-null string fields.
 */
package com.example.agent4d.models

data class FightNumberWinningDataResponse(
	val msg: String,
	val status: Int,
	val link: String,
	val appversion: String,
	val device: String,
	val messages: String
)
