/*
 * Carries the same status fields as the fight-number reply, plus a token and nested
 * GuideLineSettingData.
 */
package com.example.agent4d.models

data class GuideLineDataResponse(
	val msg: String,
	val status: Int,
	val link: String,
	val appversion: String,
	val device: String,
	val token: String,
	val data: GuideLineSettingData
)
