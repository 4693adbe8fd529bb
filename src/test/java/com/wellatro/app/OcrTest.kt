/*
 * Checks offline text recognition over the automation channel under Robolectric. A short Chinese
 * payment line is drawn with an installed CJK font, encoded as PNG and sent to
 * recognizeImageOffline on the launched activity's Dart executor. The answer must be a map whose
 * text holds both the label and the amount, while empty or non-image bytes must come back with the
 * error code OCR_FAILED.
 */
package com.wellatro.app

import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class OcrTest {
    /** '支付 23.50' drawn black on white with a CJK font of the machine (fonts-wqy-zenhei first), as PNG bytes. */
    private fun receiptPng(): ByteArray {
        val logical = setOf("Dialog", "DialogInput", "Serif", "SansSerif", "Monospaced")
        // Sorting on a Boolean puts false first, so WenQuanYi Zen Hei leads when it is installed.
        // first throws if no non-logical family can draw both characters, because canDisplayUpTo
        // gives -1 only when the whole string is drawable.
        val family = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
            .sortedBy { it != "WenQuanYi Zen Hei" }.first { it !in logical && Font(it, Font.PLAIN, 40).canDisplayUpTo("支付") == -1 }
        val image = BufferedImage(320, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            font = Font(family, Font.PLAIN, 40)
            drawString("支付 23.50", 20, 60)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun recognizeImageOfflineReadsTheTextOfAPicture() {
        // Like a device's decoder (the default graphics mode would invent a bitmap from any bytes).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val dart = launchMain().get().dart
        fun recognize(bytes: ByteArray) = dart.callAndWait(
            AutomationBridge.CHANNEL_NAME, "recognizeImageOffline", mapOf("bytes" to bytes, "fileName" to "shot.png"),
        )

        val read = recognize(receiptPng())
        assertEquals(null, read.errorCode)
        // All whitespace is stripped so the checks hold however the recognizer spaces or breaks
        // the line; the text is also the failure message.
        val text = ((read.value as Map<*, *>)["text"] as String).replace(Regex("\\s"), "")
        assertTrue(text, "23.50" in text && "支付" in text)

        // Both zero bytes and plain ASCII bytes must produce the error code instead of a value.
        assertEquals("OCR_FAILED", recognize(ByteArray(0)).errorCode)
        assertEquals("OCR_FAILED", recognize("not an image at all".toByteArray()).errorCode)
    }
}
