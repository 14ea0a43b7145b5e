/*
 * Groups the default string table, the digit tables and the alphabet lists in one object.
 */
package com.example.agent4d.models

data class ResultMainPriceResponse(
    val default: Array<Array<String>>,
    val digit: ResultMainPriceDigitResponse,
    val alphabet: ArrayList<ArrayList<String>>
)
