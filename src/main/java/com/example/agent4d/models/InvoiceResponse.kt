/*
 * Nests one InvoiceDateResponse under a single data property, adding one level of wrapping.
 */
package com.example.agent4d.models

data class InvoiceResponse(
    val data:InvoiceDateResponse
)
