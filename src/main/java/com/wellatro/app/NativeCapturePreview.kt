/*
 * Holds display fields for a capture preview, where the amount may be absent.
 */
package com.wellatro.app

data class NativeCapturePreview(
    val appName: String,
    val amountFormatted: String?,
    val currencySymbol: String,
    val isIncome: Boolean,
    val merchant: String,
)
