/*
 * Groups a book's period totals, each amount stored both as a minor-unit string and as a formatted
 * string, plus a Long update stamp.
 */
package com.wellatro.app

/**
 * Only the two budget fields may be null; omitting pendingDraftCount gives 0.
 */
data class PersistedWidgetSnapshot(
    val bookName: String,
    val periodLabel: String,
    val currencySymbol: String,
    val expenseMinor: String,
    val incomeMinor: String,
    val balanceMinor: String,
    val todayExpenseMinor: String,
    val budgetRemainingMinor: String?,
    val expenseFormatted: String,
    val incomeFormatted: String,
    val balanceFormatted: String,
    val todayExpenseFormatted: String,
    val budgetRemainingFormatted: String?,
    val updatedAtMs: Long,
    val pendingDraftCount: Int = 0
)
