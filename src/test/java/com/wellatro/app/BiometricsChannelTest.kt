package com.wellatro.app

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.IBiometricServiceReceiver
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BiometricsChannelTest {
    private val channel = BiometricBridge.CHANNEL_NAME
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = launchMain().get()
    }

    private fun outcome(reply: DartExecutor.Reply): Any? {
        idleUntil { reply.answered }
        return (reply.value as Map<*, *>)["outcome"]
    }

    /** Dart asks to authenticate; the system prompt is up once this returns. */
    private fun authenticate() = activity.dart.call(channel, "authenticate", mapOf("title" to "Unlock"))

    @Test
    fun checkAvailabilityReportsEachStatus() {
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        fun status() = activity.dart.callAndWait(channel, "checkAvailability").value as Map<*, *>
        assertEquals(mapOf("status" to "available", "deviceSecure" to true), status().filterKeys { it != "reason" })
        val cases = mapOf(
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED to "notEnrolled",
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE to "temporarilyUnavailable",
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE to "noHardware",
            255 to "unsupported",
        )
        for ((code, status) in cases) {
            biometrics.setAuthenticatorType(code) // Robolectric answers canAuthenticate with this code
            assertEquals(status, status()["status"])
        }
        biometrics.setAuthenticatorType(0)
        biometrics.setCanAuthenticate(false)
        assertEquals("noHardware", status()["status"])
        // Not available: authenticate answers at once, without a prompt.
        assertEquals("unavailable", outcome(activity.dart.call(channel, "authenticate", null)))
    }

    @Test
    fun authenticateAnswersEachWayThePromptEnds() {
        var pending = authenticate()
        assertEquals("Unlock", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("authenticated", outcome(pending))

        pending = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        assertEquals("lockout", outcome(pending))
        assertEquals("Too many attempts", (pending.value as Map<*, *>)["message"])

        // The user picks the PIN instead: the system tells the prompt its negative button was chosen.
        pending = authenticate()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        ReflectionHelpers.getField<IBiometricServiceReceiver>(prompt, "mBiometricServiceReceiver")
            .onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE)
        assertEquals("cancelled", outcome(pending))

        pending = authenticate()
        val cancel = activity.dart.callAndWait(channel, "cancelAuthentication")
        assertNull(cancel.errorCode)
        assertEquals("cancelled", outcome(pending))
    }

    @Test
    fun promptErrorsMapToOutcomesAndANewRequestSupersedesTheOld() {
        var pending = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, " ")
        assertEquals("unavailable", outcome(pending))
        assertEquals("生物识别当前不可用，请使用数字密码", (pending.value as Map<*, *>)["message"])
        pending = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Timed out")
        assertEquals("failed", outcome(pending))

        // A second request cancels the first; the first prompt's late CANCELED callback leaves the
        // second session in place, so cancelAuthentication still reaches it.
        val first = authenticate()
        val second = authenticate()
        assertEquals("cancelled", outcome(first))
        assertEquals("已开启新的生物识别请求", (first.value as Map<*, *>)["message"])
        assertFalse(second.answered)
        activity.dart.callAndWait(channel, "cancelAuthentication")
        assertEquals("cancelled", outcome(second))
    }
}
