/*
 * Pairs status and message fields with a list of CompaniesListResponse entries.
 */
package com.example.agent4d.models

data class CompaniesDataResponse(
    val msg:String,
    val status: Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data:List<CompaniesListResponse>,
)
