/*
 * Holds nested string arrays for fiveD and sixD; data-class equality compares these arrays by
 * reference.
 */
package com.example.agent4d.models

data class ResultMainPriceDigitResponse(
    val fiveD: Array<Array<String>>,
    val sixD: Array<Array<String>>
)
