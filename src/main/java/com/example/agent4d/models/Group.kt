/*
 * Holds a group's integer id, slug and name as read-only values.
 */
package com.example.agent4d.models

data class Group(
    val id: Int,
    val slug: String,
    val name: String
)
