/*
 * Holds immutable capture settings; strictness, excluded keywords, monitored packages and custom
 * regex rules default to AutoBillNativeInbox values or empty lists when omitted.
 */
package com.wellatro.app

data class AutoBillNativeConfig(
    val enableNotificationCapture: Boolean,
    val enableAccessibilityCapture: Boolean,
    val promptMode: String,
    val categories: List<PromptOption>,
    val assets: List<PromptOption>,
    val captureStrictness: String = AutoBillNativeInbox.STRICTNESS_STRICT,
    val excludedKeywords: List<String> = emptyList(),
    val monitoredPackages: Set<String> = AutoBillNativeInbox.DEFAULT_MONITORED_PACKAGES,
    val customRegexRules: List<NativeCustomRegexRule> = emptyList(),
)
