/*
 * Holds a reply's status fields, a next_url string and a list of InboxListResponse items.
 */
package com.example.agent4d.models

data class InboxDataResponse(
	val msg: String,
	val status: Int,
	val link: String,
	val appversion: String,
	val device: String,
	val next_url: String,
	val data: List<InboxListResponse>
)
