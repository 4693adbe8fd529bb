/*
 * Turns a Flutter method-channel call into an auto-bill prompt request, reading each named
 * argument and substituting defaults for absent ones. The notifier's kind constant and the inbox's
 * prompt-mode constant supply the fallbacks for kind and mode.
 */
package com.wellatro.app

import io.flutter.plugin.common.MethodCall

/**
 * Callers building this directly may omit the target asset fields, which default to null.
 */
data class AutoBillPromptRequest(
    val promptKind: String,
    val promptMode: String,
    val draftId: Int?,
    val recordId: String?,
    val recordType: Int,
    val amountFormatted: String,
    val currencySymbol: String,
    val merchant: String,
    val categoryId: Int?,
    val categoryName: String?,
    val assetId: Int?,
    val assetName: String?,
    val toAssetId: Int? = null,
    val toAssetName: String? = null,
) {
    /**
     * Any kind other than the draft constant, including unknown strings, counts as non-draft.
     */
    val isDraft: Boolean get() = promptKind == AutoBillPromptNotifier.KIND_DRAFT

    companion object {
        /**
         * Numbers are read as Number and then truncated with toInt, so 3.9 becomes 3. An absent
         * merchant becomes an empty string, and blank category or asset names become null.
         */
        fun fromCall(call: MethodCall): AutoBillPromptRequest {
            return AutoBillPromptRequest(
                promptKind = call.argument<String>("promptKind") ?: AutoBillPromptNotifier.KIND_DRAFT,
                promptMode = call.argument<String>("promptMode") ?: AutoBillNativeInbox.PROMPT_MODE_NOTIFICATION,
                draftId = call.argument<Number>("draftId")?.toInt(),
                recordId = call.argument<String>("recordId"),
                recordType = call.argument<Number>("recordType")?.toInt() ?: 0,
                amountFormatted = call.argument<String>("amountFormatted") ?: "0.00",
                currencySymbol = call.argument<String>("currencySymbol") ?: "¥",
                merchant = call.argument<String>("merchant")?.trim().orEmpty(),
                categoryId = call.argument<Number>("categoryId")?.toInt(),
                categoryName = call.argument<String>("categoryName")?.trim()?.takeIf { it.isNotEmpty() },
                assetId = call.argument<Number>("assetId")?.toInt(),
                assetName = call.argument<String>("assetName")?.trim()?.takeIf { it.isNotEmpty() },
                toAssetId = call.argument<Number>("toAssetId")?.toInt(),
                toAssetName = call.argument<String>("toAssetName")?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
