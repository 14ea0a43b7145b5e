/*
 * Holds one named string value identified by an integer id.
 */
package com.example.agent4d.models

data class Setting(
    val id: Int,
    val name: String,
    val value: String
)
