package com.wellatro.app

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

private const val CHANNEL = AutomationBridge.CHANNEL_NAME
private const val ALIPAY = "com.eg.android.AlipayGphone"

@RunWith(RobolectricTestRunner::class)
class AccessibilityCaptureTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val bound = mutableListOf<ServiceController<AutoBillAccessibilityService>>()

    /** The system unbinds the service at the end, so no later test finds it running. */
    @After
    fun unbind() = bound.forEach { it.destroy() }

    /** The system's end of the binding: it keeps the service info the service reads and sets. */
    private class SystemConnection(var info: AccessibilityServiceInfo) : IAccessibilityServiceConnection.Default() {
        override fun getServiceInfo() = info
        override fun setServiceInfo(info: AccessibilityServiceInfo) { this.info = info }
    }

    private class Connected(val service: AutoBillAccessibilityService, val client: IAccessibilityServiceClient, val system: SystemConnection) {
        /** A window of [pkg] showing [lines] (a null line is a node hidden from the user) comes to the front. */
        fun show(pkg: String, vararg lines: String?) {
            val root = AccessibilityNodeInfo.obtain()
            lines.forEach { line ->
                shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = line ?: "隐藏"; isVisibleToUser = line != null })
            }
            shadowOf(service).setRootInActiveWindow(root)
            client.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }, true)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Resolves the service from the manifest, then binds and inits it through its client binder, as the system does. */
    private fun connectService(): Connected {
        val intent = Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName)
        val resolved = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single()
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, resolved.serviceInfo.permission)
        val system = SystemConnection(AccessibilityServiceInfo(resolved, app))
        val service = Robolectric.buildService(AutoBillAccessibilityService::class.java, intent).create().also(bound::add).get()
        val client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(intent))
        client.init(system, 7, Binder())
        shadowOf(Looper.getMainLooper()).idle()
        return Connected(service, client, system)
    }

    private fun DartExecutor.sync(vararg args: Pair<String, Any?>) =
        assertEquals(true, callAndWait(CHANNEL, "syncAndroidAutoBillConfig", mapOf(*args)).value)

    @Suppress("UNCHECKED_CAST")
    private fun DartExecutor.consume() =
        (callAndWait(CHANNEL, "consumeCapturedEvents").value as List<Map<String, Any?>>).map { it["channel"] to it["rawText"] }

    @Test
    fun billWindowIsCapturedAndItsLaterNotificationSupersedesIt() {
        val dart = launchMain().get().dart
        val a11y = connectService()
        a11y.show(ALIPAY, "账单详情", "-23.50", null, "商品", "星巴克", "支付成功")
        assertEquals(listOf("accessibility" to "账单详情\n-23.50\n商品\n星巴克\n支付成功"), dart.consume())

        a11y.show(ALIPAY, "账单详情", "-41.20", "商品", "瑞幸咖啡", "支付成功")
        postNotification(ALIPAY, "支付宝", "你已成功向瑞幸咖啡付款41.20元")
        assertEquals(listOf("notification"), dart.consume().map { it.first })

        dart.sync("enableAccessibilityCapture" to false)
        a11y.show(ALIPAY, "账单详情", "-57.80", "商品", "麦当劳", "支付成功")
        assertEquals(emptyList<Any>(), dart.consume())
    }

    @Test
    fun syncNarrowsTheRunningServiceToTheConfigPackages() {
        val dart = launchMain().get().dart
        val a11y = connectService()
        dart.sync(
            "monitoredPackages" to listOf(ALIPAY, "com.tencent.mm"),
            "customRegexRules" to listOf(mapOf("pattern" to "扣款(\\d+\\.\\d{2})元", "sourceFilter" to "com.example.wallet")),
        )
        assertEquals(setOf(ALIPAY, "com.tencent.mm", "com.example.wallet"), a11y.system.info.packageNames?.toSet())
    }

    @Test
    fun permissionStatusesAndSettingsScreens() {
        val activity = launchMain().get()
        val dart = activity.dart
        fun status(method: String) = dart.callAndWait(CHANNEL, method).value as Map<*, *>
        val rebinds = mutableListOf<ComponentName>()
        val invoker = AutoBillNotificationListenerService.rebindInvoker
        AutoBillNotificationListenerService.rebindInvoker = { rebinds += it }
        try {
            // The system unbinds the listener while it is not enabled: nothing to rebind yet.
            Robolectric.buildService(AutoBillNotificationListenerService::class.java).create().get().onListenerDisconnected()
            ShadowSettings.setCanDrawOverlays(false)
            for (method in listOf("getAccessibilityStatus", "getNotificationListenerStatus")) {
                assertEquals(mapOf("supported" to true, "enabled" to false, "statusLabel" to "未开启"), status(method))
            }
            assertEquals(mapOf("supported" to true, "enabled" to false, "statusLabel" to "未授权"), status("getOverlayPermissionStatus"))
            assertEquals(emptyList<Any>(), rebinds)

            val resolver = app.contentResolver
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.wellatro.app/.AutoBillAccessibilityService")
            Settings.Secure.putString(resolver, "enabled_notification_listeners",
                "com.wellatro.app/com.wellatro.app.AutoBillNotificationListenerService")
            ShadowSettings.setCanDrawOverlays(true)
            for (method in listOf("getAccessibilityStatus", "getNotificationListenerStatus")) {
                assertEquals(mapOf("supported" to true, "enabled" to true, "statusLabel" to "已开启"), status(method))
            }
            assertEquals(mapOf("supported" to true, "enabled" to true, "statusLabel" to "已授权"), status("getOverlayPermissionStatus"))
            assertEquals(listOf(ComponentName(app, AutoBillNotificationListenerService::class.java)), rebinds)
        } finally {
            AutoBillNotificationListenerService.rebindInvoker = invoker
        }

        for ((method, action) in listOf(
            "openAccessibilitySettings" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            "openNotificationListenerSettings" to Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            "openOverlaySettings" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        )) {
            assertEquals(true, dart.callAndWait(CHANNEL, method).value)
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
