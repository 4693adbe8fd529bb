/*
 * Exposes the platform biometric prompt to Flutter over a method channel, answering availability
 * checks, authentication requests and cancellation requests. Once attach installs the handler,
 * checkAvailability returns a status map, and authenticate re-runs that check, cancels any earlier
 * session and then shows a BiometricPrompt whose callbacks are turned into an outcome string and a
 * message. At most one AuthSession is tracked in activeSession. Completions from finishSession and
 * cancelCurrentSession are posted to the main looper, and AuthSession lets only the first one
 * reach the Flutter result, so racing success, error and cancel paths answer once.
 */
package com.wellatro.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound to one Activity, which supplies the system services, the resources for locale lookup and
 * the context the prompt is built with.
 */
public final class BiometricBridge {
    /**
     * Must match the channel name used on the Dart side, or every call from Flutter goes
     * unhandled.
     */
    public static final String CHANNEL_NAME = "com.wellatro/biometrics";

    /**
     * Values of the "status" key in availability maps; handleAuthenticate proceeds only on
     * STATUS_AVAILABLE.
     */
    private static final String STATUS_AVAILABLE = "available";
    private static final String STATUS_NO_HARDWARE = "noHardware";
    private static final String STATUS_NOT_ENROLLED = "notEnrolled";
    private static final String STATUS_TEMPORARILY_UNAVAILABLE = "temporarilyUnavailable";
    private static final String STATUS_UNSUPPORTED = "unsupported";

    /**
     * Values of the "outcome" key in every reply to an authenticate call.
     */
    private static final String OUTCOME_AUTHENTICATED = "authenticated";
    private static final String OUTCOME_CANCELLED = "cancelled";
    private static final String OUTCOME_LOCKOUT = "lockout";
    private static final String OUTCOME_FAILED = "failed";
    private static final String OUTCOME_UNAVAILABLE = "unavailable";
    private static final String OUTCOME_UNSUPPORTED = "unsupported";

    /**
     * Used from API 30 (R) on. The prompt and the availability check use the same authenticator
     * set, so a prompt is offered exactly when the check reports success. Device credentials are
     * not in the set: the prompt has a negative button, which the platform does not allow together
     * with them.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;
    private final Activity activity;
    private final Handler mainHandler;
    /**
     * Posts each Runnable to the main looper, so prompt callbacks and the negative button listener
     * run on the main thread, where Flutter results are answered.
     */
    private final Executor mainExecutor;
    @Nullable
    private MethodChannel channel;
    @Nullable
    private AuthSession activeSession;
    public BiometricBridge(final Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.mainExecutor = mainHandler::post;
    }
    /**
     * Must run before Dart sends calls; until then nothing answers on the channel.
     */
    public void attach(final BinaryMessenger messenger) {
        final MethodChannel methodChannel =
            new MethodChannel(messenger, CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this::handleMethodCall);
        channel = methodChannel;
    }
    /**
     * Besides unhooking the handler, cancels any pending session so its authenticate call is
     * answered as cancelled instead of being left waiting.
     */
    public void detach() {
        final MethodChannel currentChannel = channel;
        if (currentChannel != null) {
            currentChannel.setMethodCallHandler(null);
        }
        channel = null;
        cancelCurrentSession("已取消生物识别验证");
    }
    public void shutdown() {
        detach();
    }
    private void handleMethodCall(
        @NonNull final MethodCall call,
        @NonNull final MethodChannel.Result result
    ) {
        // Guards the switch, which would throw a NullPointerException on a null string.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "checkAvailability" -> result.success(queryAvailability());
            case "authenticate" -> handleAuthenticate(call, result);
            // Replies null at once; the pending authenticate call, if any, gets its own cancelled
            // reply once the posted completion runs.
            case "cancelAuthentication" -> {
                cancelCurrentSession("已取消生物识别验证");
                result.success(null);
            }
            default -> result.notImplemented();
        }
    }
    private void handleAuthenticate(
        @NonNull final MethodCall call,
        @NonNull final MethodChannel.Result result
    ) {
        // BiometricPrompt only exists from API 28 (P), so older systems are answered without
        // touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result.success(
                mapOf(
                    "outcome",
                    OUTCOME_UNSUPPORTED,
                    "message",
                    "当前系统版本不支持生物识别，请使用数字密码"
                )
            );
            return;
        }

        // Repeats the checkAvailability logic and passes its "reason" through as the message, so
        // Dart sees the same explanation either way.
        final Map<String, Object> availability = queryAvailability();
        if (!STATUS_AVAILABLE.equals(availability.get("status"))) {
            final Object reason = availability.get("reason");
            result.success(
                mapOf(
                    "outcome",
                    OUTCOME_UNAVAILABLE,
                    "message",
                    reason instanceof String value ? value : "生物识别当前不可用"
                )
            );
            return;
        }

        // Answers the previous request as cancelled before the new one takes its place; otherwise
        // that caller would never get a reply.
        cancelCurrentSession("已开启新的生物识别请求");
        final boolean preferChinese = prefersChineseInterface();
        // Null or blank arguments fall back to defaults chosen by locale. For example, a title of
        // "   " yields the default title, in Chinese when the first locale is zh.
        final String rawTitle = call.argument("title");
        final String title = rawTitle != null && !isBlank(rawTitle)
            ? rawTitle
            : preferChinese
                ? "验证身份以解锁帐屿"
                : "Verify identity to unlock WellaTro";
        final String rawSubtitle = call.argument("subtitle");
        final String resolvedSubtitle = rawSubtitle != null && !isBlank(rawSubtitle)
            ? rawSubtitle
            : null;
        final String rawNegativeText = call.argument("negativeButtonText");
        final String negativeText = rawNegativeText != null && !isBlank(rawNegativeText)
            ? rawNegativeText
            : preferChinese ? "使用数字密码" : "Use PIN";
        // The same signal is handed to the prompt and kept by the session, so cancelCurrentSession
        // can dismiss the prompt.
        final CancellationSignal signal = new CancellationSignal();
        final AuthSession session = new AuthSession(signal, result);
        // Registered before the prompt is built, so the catch block and any concurrent cancel can
        // already find and finish it.
        activeSession = session;

        try {
            final BiometricPrompt.Builder builder =
                new BiometricPrompt.Builder(activity).setTitle(title);

            if (resolvedSubtitle != null) {
                builder.setSubtitle(resolvedSubtitle);
            }
            // setAllowedAuthenticators exists only from API 30. On 28 and 29 the prompt uses its
            // default biometric set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(AUTHENTICATORS);
            }
            // BiometricPrompt.Builder.build throws unless a negative button is set (or device
            // credentials are allowed), so this call is required; its listener receives the
            // session it answers for.
            builder.setNegativeButton(
                negativeText,
                mainExecutor,
                new AuthDialogClickListener(this, session));

            final BiometricPrompt prompt = builder.build();
            prompt.authenticate(
                signal,
                mainExecutor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                        final BiometricPrompt.AuthenticationResult authResult
                    ) {
                        finishSession(
                            session,
                            OUTCOME_AUTHENTICATED,
                            "生物识别验证通过"
                        );
                    }

                    @Override
                    public void onAuthenticationError(
                        final int errorCode,
                        @Nullable final CharSequence errString
                    ) {
                        // The platform may pass a null errString; the literal fallbacks below
                        // cover that and the blank case.
                        final String systemText = errString == null
                            ? null
                            : errString.toString();
                        // System-provided text is preferred when it is not blank
                        final String message = systemText != null && !isBlank(systemText)
                            ? systemText
                            : null;
                        // The numbers come from BiometricPrompt's error constants. Any code not
                        // listed, such as BIOMETRIC_ERROR_TIMEOUT, falls to the default branch and
                        // is reported as failed.
                        switch (errorCode) {
                            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                                 BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> finishSession(
                                     session,
                                     OUTCOME_CANCELLED,
                                     message != null
                                         ? message
                                         : "已取消生物识别，请输入数字密码"
                                 );
                            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                                 BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> finishSession(
                                     session,
                                     OUTCOME_LOCKOUT,
                                     message != null
                                         ? message
                                         : "生物识别尝试次数过多，请使用数字密码解锁"
                                 );
                            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
                                 BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                                 BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT -> finishSession(
                                     session,
                                     OUTCOME_UNAVAILABLE,
                                     message != null
                                         ? message
                                         : "生物识别当前不可用，请使用数字密码"
                                 );
                            default -> finishSession(
                                session,
                                OUTCOME_FAILED,
                                message != null
                                    ? message
                                    : "生物识别未通过，请使用数字密码"
                            );
                        }
                    }
                }
            );
        } catch (final Exception exception) {
            // Exceptions from build or authenticate become an unavailable outcome, using the
            // exception's message when it has one.
            finishSession(
                session,
                OUTCOME_UNAVAILABLE,
                exception.getMessage() != null
                    ? exception.getMessage()
                    : "无法调起系统生物识别，请使用数字密码"
            );
        }
    }
    /**
     * Every returned map carries status, reason and deviceSecure keys, in that insertion order.
     */
    @SuppressWarnings("deprecation")
    private Map<String, Object> queryAvailability() {
        final KeyguardManager keyguardManager =
            activity.getSystemService(KeyguardManager.class);
        // Computed first so every branch can report it. A missing KeyguardManager counts as not
        // secure.
        final boolean deviceSecure =
            keyguardManager != null &&
            keyguardManager.isDeviceSecure();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return mapOf(
                "status",
                STATUS_UNSUPPORTED,
                "reason",
                "当前 Android 版本低于 9.0，请使用数字密码解锁",
                "deviceSecure",
                deviceSecure
            );
        }

        // From API 30 the answer comes from canAuthenticate with the same authenticator set the
        // prompt uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final BiometricManager biometricManager =
                activity.getSystemService(BiometricManager.class);
            if (biometricManager == null) {
                return mapOf(
                    "status", STATUS_NO_HARDWARE,
                    "reason", "设备未提供生物识别服务",
                    "deviceSecure", deviceSecure
                );
            }
            return switch (
                biometricManager.canAuthenticate(AUTHENTICATORS)
            ) {
                case BiometricManager.BIOMETRIC_SUCCESS ->
                    mapOf(
                        "status", STATUS_AVAILABLE,
                        "reason", "可使用系统指纹或面容解锁",
                        "deviceSecure", deviceSecure
                    );
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                    mapOf(
                        "status", STATUS_NO_HARDWARE,
                        "reason", "当前设备无指纹或面容识别硬件",
                        "deviceSecure", deviceSecure
                    );
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                    mapOf(
                        "status", STATUS_NOT_ENROLLED,
                        "reason", "系统尚未录入指纹或面容，请先在系统设置中录入",
                        "deviceSecure", deviceSecure
                    );
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                     BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
                    mapOf(
                        "status", STATUS_TEMPORARILY_UNAVAILABLE,
                        "reason", "生物识别硬件暂不可用，请使用数字密码",
                        "deviceSecure", deviceSecure
                    );
                // Any other result code, including ones added in later platform versions, is
                // reported as unsupported.
                default ->
                    mapOf(
                        "status", STATUS_UNSUPPORTED,
                        "reason", "当前设备环境不支持生物识别解锁",
                        "deviceSecure", deviceSecure
                    );
            };
        }

        // On API 28 and 29 availability is inferred from the fingerprint feature flag and a secure
        // lock screen, not from enrollment. A prompt shown then may still end with
        // BIOMETRIC_ERROR_NO_BIOMETRICS, which maps to the unavailable outcome.
        final PackageManager packageManager = activity.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return mapOf(
                "status",
                STATUS_NO_HARDWARE,
                "reason",
                "当前设备无指纹识别硬件",
                "deviceSecure",
                deviceSecure
            );
        }

        if (!deviceSecure) {
            return mapOf(
                "status",
                STATUS_NOT_ENROLLED,
                "reason",
                "系统尚未设置锁屏与指纹凭据",
                "deviceSecure",
                false
            );
        }

        return mapOf(
            "status",
            STATUS_AVAILABLE,
            "reason",
            "可使用系统生物识别解锁",
            "deviceSecure",
            true
        );
    }

    /**
     * Only the first configured locale counts, falling back to Locale.getDefault when the list is
     * empty. Any zh variant, such as zh-TW, has language "zh" and selects Chinese.
     */
    private boolean prefersChineseInterface() {
        final var locales = activity.getResources()
            .getConfiguration()
            .getLocales();
        final Locale locale = locales.isEmpty()
            ? Locale.getDefault()
            : locales.get(0);
        final String language = locale.getLanguage();
        return language != null && language.equalsIgnoreCase("zh");
    }

    /**
     * The prompt's negative button: choosing the PIN instead answers the session as cancelled.
     */
    static void onPinFallbackSelected(
        final BiometricBridge bridge, final AuthSession session, final DialogInterface dialog, final int which
    ) {
        bridge.finishSession(
            session,
            OUTCOME_CANCELLED,
            "已切换为数字密码验证"
        );
    }

    /**
     * Posts instead of completing inline, so the reply is sent on the main looper after the
     * calling callback or catch block has returned.
     */
    private void finishSession(
        final AuthSession session,@NonNull final String outcome,@NonNull final String message
    ) {
        mainHandler.post(new BridgeTask(this, session, outcome, message, 1));
    }

    /**
     * Clears activeSession only if it still points at this session, so a stale session finishing
     * late cannot drop a newer request.
     */
    static void completeSession(@NonNull final BiometricBridge bridge,@NonNull final AuthSession session,@NonNull final String outcome,@NonNull final String message) {
        if (bridge.activeSession == session) {
            bridge.activeSession = null;
        }
        session.complete(outcome, message);
    }

    /**
     * activeSession is cleared before the signal is cancelled, so a later completeSession for this
     * session sees it as stale. The system's own CANCELED error then reaches complete too, but
     * only whichever completion runs first replies.
     */
    private void cancelCurrentSession(final String message) {
        final AuthSession session = activeSession;
        if (session == null) {
            return;
        }
        activeSession = null;
        if (!session.getSignal().isCanceled()) {
            // Exceptions from cancel are swallowed so the cancelled reply below is still posted.
            try {
                session.getSignal().cancel();
            } catch (final Exception ignored) {
            }
        }
        mainHandler.post(
            () ->
                session.complete(OUTCOME_CANCELLED, message)
        );
    }

    /**
     * Counts both Java whitespace and Unicode space characters as blank. For example, a string
     * holding only U+00A0 (no-break space) is blank, because isSpaceChar is true for it. An empty
     * string also returns true.
     */
    private static boolean isBlank(final String text) {
        for (int index = 0; index < text.length(); index++) {
            final char character = text.charAt(index);
            if (!Character.isWhitespace(character) && !Character.isSpaceChar(character)) {
                return false;
            }
        }
        return true;
    }

    // Builds an insertion-ordered map from alternating keys and values
    private static Map<String, Object> mapOf(final Object... entries) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index + 1 < entries.length; index += 2) {
            map.put((String) entries[index], entries[index + 1]);
        }
        return map;
    }

    /**
     * Ties one prompt's cancellation signal to the Flutter result it must answer exactly once.
     */
    public static final class AuthSession {
        private final CancellationSignal signal;
        private final MethodChannel.Result result;
        /**
         * Flips to true on the first complete, which turns every later completion into a no-op.
         */
        private final AtomicBoolean finished;
        public AuthSession(final CancellationSignal signal,final MethodChannel.Result result) {
            this.signal = signal;
            this.result = result;
            this.finished = new AtomicBoolean(false);
        }
        /**
         * compareAndSet lets exactly one caller through, so result.success runs once even when
         * cancel, error and success paths all complete the same session. It returns false for
         * every later call.
         */
        public boolean complete(final String outcome,final String message) {
            if (!finished.compareAndSet(false, true)) {
                return false;
            }
            result.success(mapOf("outcome", outcome, "message", message));
            return true;
        }
        public MethodChannel.Result getResult() {
            return result;
        }
        public CancellationSignal getSignal() {
            return signal;
        }
    }
}
