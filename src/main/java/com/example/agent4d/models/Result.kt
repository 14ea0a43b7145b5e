/*
 * Holds one entry with its id, logo, name and list of ResultNumber records.
 */
package com.example.agent4d.models

data class Result(
    val id: Int,
    val logo: String,
    val name: String,
    val DrawResult: List<ResultNumber>
)
