/*
 * Records captured payment text with its source package, capture time and optional channel, and
 * converts it into a string-keyed map.
 */
package com.wellatro.app

import java.util.concurrent.atomic.AtomicLong

data class CapturedPaymentEvent(
    val packageName: String,
    val rawText: String,
    val capturedAtMs: Long,
    val channel: String? = null,
    val captureId: String = generateCaptureId(packageName, capturedAtMs),
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "packageName" to packageName,
        "rawText" to rawText,
        "capturedAtMs" to capturedAtMs,
        "channel" to channel,
        "captureId" to captureId,
    )

    companion object {
        private val seq = AtomicLong(0)

        // Joins capture time, a shared counter and the package hash in hex, so same-millisecond
        // captures still differ.
        fun generateCaptureId(packageName: String, capturedAtMs: Long): String {
            val hash = packageName.hashCode().toUInt().toString(16)
            val num = seq.incrementAndGet()
            return "cap_${capturedAtMs}_${num}_${hash}"
        }
    }
}
