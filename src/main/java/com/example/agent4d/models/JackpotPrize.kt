/*
 * Jackpot prize entry whose reassignable listResult nests further JackpotPrize entries, so entries
 * can form a tree.
 */
package com.example.agent4d.models

data class JackpotPrize(
    val id: String,
    val logo: String,
    val name: String,
    var listResult: List<JackpotPrize>,

)
