/*
 * Turns a shortcut, process-text or share intent into a list of payload maps that all share one
 * fixed set of keys. A shortcut action extra is checked first, and only when it is absent are
 * ACTION_PROCESS_TEXT text or ACTION_SEND/SEND_MULTIPLE shares read. Shared URIs from the stream
 * extras and clip data are copied into a cache subdirectory that is pruned of day-old files, and
 * copied images take precedence over text. capture always finishes with clearHandled.
 */
package com.wellatro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/**
 * Normalizes shortcut, share-sheet and ACTION_PROCESS_TEXT intents into
 * payload maps.
 */
object AutoBillIntentCapture {
    private const val SHARE_DIR = "shared_automation"
    /**
     * Caps saved images per capture; once nine are saved, further URIs are ignored.
     */
    private const val MAX_IMAGES = 9
    private const val MAX_TEXT_CHARS = 20_000
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, i.e. one day.
     */
    private const val STALE_FILE_AGE_MS = 60L * 60 * 1000 * 24

    /**
     * True for the three platform actions or the shortcut action, and for any intent carrying a
     * shortcut action extra whatever its action.
     */
    fun isCapturable(intent: Intent?): Boolean {
        intent ?: return false
        val action = intent.action ?: return false
        return action.equals(Intent.ACTION_SEND) ||
            action.equals(Intent.ACTION_SEND_MULTIPLE) ||
            action.equals(Intent.ACTION_PROCESS_TEXT) ||
            action.equals(AutomationBridge.ACTION_SHORTCUT) ||
            intent.hasExtra(AutomationBridge.EXTRA_SHORTCUT_ACTION)
    }

    /** Removes the captured extras and resets [intent] to ACTION_MAIN. */
    fun clearHandled(intent: Intent) {
        intent.removeExtra(AutomationBridge.EXTRA_SHORTCUT_ACTION)
        intent.removeExtra(AutomationBridge.EXTRA_SHORTCUT_SOURCE)
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_PROCESS_TEXT)
        intent.clipData = null
        intent.action = Intent.ACTION_MAIN
    }

    fun capture(context: Context, intent: Intent): List<Map<String, Any?>> {
        // One timestamp is shared by every payload and by the copied file names.
        val now = System.currentTimeMillis()
        val payloads = mutableListOf<Map<String, Any?>>()

        // If the extra is present but not a known shortcut action, the let block yields Unit, not
        // null, so no payload is added and the other branches are skipped.
        intent.getStringExtra(AutomationBridge.EXTRA_SHORTCUT_ACTION)?.let { action ->
            if (action in AutomationBridge.SHORTCUT_ACTIONS) {
                payloads += payload(
                    kind = "shortcut",
                    shortcutAction = action,
                    source = intent.getStringExtra(AutomationBridge.EXTRA_SHORTCUT_SOURCE)
                        ?: AutomationBridge.SOURCE_SHORTCUT,
                    receivedAtMs = now,
                )
            }
        } ?: run {
            if (intent.action == Intent.ACTION_PROCESS_TEXT) {
                val text = intent
                    .getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                // Text that is missing or blank after trimming yields no payload.
                if (text.isNotEmpty()) {
                    payloads += payload(
                        kind = "text",
                        text = text.truncate(MAX_TEXT_CHARS),
                        source = "process_text",
                        receivedAtMs = now,
                    )
                }
            } else if (
                intent.action == Intent.ACTION_SEND ||
                intent.action == Intent.ACTION_SEND_MULTIPLE
            ) {
                val uris = collectUris(intent)
                val copied = if (uris.isNotEmpty()) {
                    copyImages(context, uris, now)
                } else {
                    emptyList()
                }
                val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim().orEmpty()
                // Copied images win, and shared text is used only when no image was copied,
                // including when every copy failed.
                if (copied.isNotEmpty()) {
                    payloads += payload(
                        kind = "image",
                        imagePaths = copied,
                        source = "share",
                        receivedAtMs = now,
                    )
                } else if (text.isNotEmpty()) {
                    payloads += payload(
                        kind = "text",
                        text = text.truncate(MAX_TEXT_CHARS),
                        source = "share",
                        receivedAtMs = now,
                    )
                }
            }
        }

        clearHandled(intent)
        return payloads
    }

    @Suppress("DEPRECATION")
    private fun collectUris(intent: Intent): List<Uri> {
        // A set drops a URI given both in EXTRA_STREAM and in clip data, keeping first-seen order.
        val result = mutableSetOf<Uri>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(result::add)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(result::addAll)
        } else {
            (intent.getParcelableExtra<Parcelable?>(Intent.EXTRA_STREAM) as? Uri)?.let(result::add)
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                ?.let(result::addAll)
        }
        intent.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index).uri?.let(result::add)
            }
        }
        return result.toList()
    }

    private fun copyImages(
        context: Context,
        uris: List<Uri>,
        receivedAtMs: Long,
    ): List<String> {
        val directory = File(context.cacheDir, SHARE_DIR)
        // Without the directory nothing is copied, so capture falls back to any shared text.
        if (!directory.exists() && !directory.mkdirs()) {
            return emptyList()
        }
        pruneStaleFiles(directory, receivedAtMs)

        val outputs = mutableListOf<String>()
        for (uri in uris) {
            // The limit counts saved images, not URIs tried, so failed URIs use up no slots.
            if (outputs.size >= MAX_IMAGES) break
            val mimeType = try {
                context.contentResolver.getType(uri)
            } catch (e: Exception) {
                null
            }
            // A null type, including one whose lookup threw, is still tried; only a known
            // non-image type is skipped.
            if (mimeType != null && !mimeType.startsWith("image/")) {
                continue
            }

            val extension = extensionFor(uri, mimeType)
            // Files are numbered by the count of images copied so far.
            val target = File(directory, "share_${receivedAtMs}_${outputs.size}.$extension")
            // null: no stream could be opened, the uri is skipped without touching the target.
            val copied: Boolean? = try {
                val input = context.contentResolver.openInputStream(uri)
                if (input == null) {
                    null
                } else {
                    input.use { stream ->
                        target.outputStream().use { output ->
                            stream.copyTo(output)
                        }
                    }
                    target.length() > 0
                }
            } catch (e: Exception) {
                // An empty file, or an open or copy error, counts as failure and the target is
                // deleted.
                false
            }
            when (copied) {
                null -> continue
                true -> outputs += target.absolutePath
                // A failure leaves outputs.size unchanged, so the next URI reuses that index; e.g.
                // if the second URI fails, the third is written as share_<time>_1.
                false -> target.delete()
            }
        }
        return outputs
    }

    /**
     * Tries the MIME map first, then a 2 to 5 character alphanumeric suffix of the last path
     * segment, else jpg; e.g. no type and IMG_01.HEIC give heic, and a segment without a dot gives
     * jpg.
     */
    private fun extensionFor(uri: Uri, mimeType: String?): String {
        val fromMime = mimeType
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?.takeIf { it.isNotEmpty() }
        if (fromMime != null) return fromMime
        val fromUri = uri.lastPathSegment
            ?.substringAfterLast('.', missingDelimiterValue = "")
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) }
        return fromUri ?: "jpg"
    }

    private fun pruneStaleFiles(directory: File, nowMs: Long) {
        directory.listFiles()?.forEach { file ->
            if (nowMs - file.lastModified() > STALE_FILE_AGE_MS) {
                file.delete()
            }
        }
    }

    /**
     * linkedMapOf keeps insertion order and every key is always present, so unused fields are
     * explicit nulls.
     */
    private fun payload(
        kind: String,
        text: String? = null,
        imagePaths: List<String>? = null,
        shortcutAction: String? = null,
        source: String,
        receivedAtMs: Long,
    ): Map<String, Any?> = linkedMapOf(
        "kind" to kind,
        "text" to text,
        "imagePaths" to imagePaths,
        "shortcutAction" to shortcutAction,
        "source" to source,
        "receivedAtMs" to receivedAtMs,
    )
}

/**
 * Text at or under the limit is returned unchanged, and longer text keeps its first maxChars
 * characters, e.g. 20,001 becomes 20,000.
 */
private fun String.truncate(maxChars: Int): String =
    if (length <= maxChars) this else take(maxChars)
