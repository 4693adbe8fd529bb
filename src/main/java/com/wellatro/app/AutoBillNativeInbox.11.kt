package com.wellatro.app

object AutoBillNativeInbox {
    class CachedConfigSnapshot(
        val enableNotification: Boolean,
        val enableAccessibility: Boolean,
        val promptMode: String,
        val strictnessRaw: String?,
        val excludedRaw: String?,
        val monitoredRaw: String?,
        val customRegexRaw: String?,
        val categoriesRaw: String?,
        val assetsRaw: String?,
        val config: AutoBillNativeConfig,
    )

    data class CustomRegexNativeHit(
        val amountFormatted: String,
        val grossFormatted: String,
        val discountFormatted: String?,
        val candidateAmounts: Set<String>,
        val isIncome: Boolean,
        val merchant: String,
        val accountHint: String?,
        val currencySymbol: String,
    )

    /**
     * All defaults are false or null, so DedupDecision() keeps the event, cancels nothing, removes
     * nothing and still notifies. Only the fields that differ from this need to be set.
     */
    internal data class DedupDecision(
        val dropEvent: Boolean = false,
        val cancelCaptureId: String? = null,
        val removeOldPersisted: Boolean = false,
        val suppressNotification: Boolean = false,
    )

    internal data class ExtractedAmount(
        val formatted: String,
        val hasNegativeSign: Boolean,
        val hasPositiveSign: Boolean,
    )

    /**
     * packageName, appName, amounts, isIncome and seenTextKeys are fixed references, while the
     * other fields are vars and may be reassigned after creation.
     */
    internal class Fingerprint(
        val packageName: String,
        val appName: String,
        val amounts: Set<String>,
        var netAmount: String?,
        var grossAmount: String?,
        var discountAmount: String?,
        val isIncome: Boolean,
        var merchant: String,
        var accountHint: String?,
        var rawText: String,
        val seenTextKeys: MutableSet<String>,
        var channel: String?,
        var captureId: String,
        var seenAtMs: Long,
    )

    class InFlightCaptureState(
        var suppressFallback: Boolean,
    )

    class RegexGroupFrame(
        val isLookbehind: Boolean,
        val isCapturing: Boolean,
    ) {
        var hasAmbiguousBranchOverlap: Boolean = false
        var hasInnerQuantifier: Boolean = false
        // Starts at 1 because a group holds one branch before any alternation is seen.
        var branchCount: Int = 1
        val branchFirstTokens: HashSet<String> = HashSet()
        // True at creation so the opening branch's first token is recorded too.
        var currentBranchNeedsFirstToken: Boolean = true
    }

    data class StructuredEventAmounts(
        val netFormatted: String?,
        val grossFormatted: String?,
        val discountFormatted: String?,
        val candidateAmounts: Set<String>,
    )

}
