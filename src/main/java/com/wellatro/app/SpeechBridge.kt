/*
 * Bridges a Flutter method channel to Android's platform speech recognizer, and to a raw
 * microphone recorder that returns WAV bytes. Incoming calls are routed by handleMethodCall. A
 * recognizer session reports back later by invoking onSpeechPartial, onSpeechFinal or
 * onSpeechError on the same channel. WAV capture fills an in-memory PCM buffer on a background
 * thread until stop wraps the buffer or cancel discards it. Both modes share one generation
 * counter, so starting or cancelling either one makes callbacks and pending permission
 * continuations from older sessions stale. attach must run before calls arrive, and the activity
 * must forward permission results for permission-dependent calls to finish.
 */
package com.wellatro.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Android 原生语音：
 * - 语音记账 / 年度总评：使用 [SpeechRecognizer]
 * - AI 转写：采集 16kHz PCM，封装为 WAV
 *
 * 生命周期：
 * - [attach]：由 Activity 调用，绑定 method channel。
 * - [detach]：解绑 channel 并停止所有活跃会话。
 * - [shutdown]：detach 的别名。
 */
class SpeechBridge(private val activity: Activity) {

    /**
     * Null when detached. Every event is sent through a safe call, so recognizer callbacks that
     * fire after detach are dropped silently.
     */
    private var channel: MethodChannel? = null
    /**
     * All recognizer setup, teardown and the stop safety timer run through posts to this
     * main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most one recognizer exists at a time. destroyRecognizerOnMain cancels it, destroys it and
     * clears this field.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /** 当前处于系统识别会话中（从 startListening 到 cancel/stop/结果） */
    private var sttActive = false
    /** recognizer 是否已就绪（onReadyForSpeech / onBeginningOfSpeech / partial 回调后置位）。 */
    private var recognizerReady = false
    /** 用户是否已开口（onBeginningOfSpeech / partial 回调后置位）。 */
    private var speechBegun = false
    /**
     * Holds the latest non-empty partial transcript. It is the fallback final text when stop comes
     * before the recognizer is ready, when the safety timer fires, on soft errors, and when
     * onResults carries no usable text.
     */
    private var lastPartialText = ""
    /** 自增避免竞态：旧会话回调不污染新会话；用户取消立即使本次发起失效 */
    private val sessionGen = AtomicLong(0)
    /**
     * 停止识别安全定时器（仅在主线程访问）。
     * stopListening() 后若系统在超时前未回调，强制触发 onSpeechFinal。
     */
    private var stopSafetyRunnable: Runnable? = null
    /** 等待位于 [onRequestPermissionsResult] 的结果，仅主线程访问 */
    private var pendingPermissionContinuation: ((Boolean) -> Unit)? = null

    /** WAV 采集状态统一由 [wavLock] 保护，避免主线程 read 与录音线程竞态。 */
    private val wavRecording = AtomicBoolean(false)
    /**
     * Holds raw PCM samples from the capture thread. It is capped at MAX_PCM_BYTES and reset on
     * start, stop and cancel.
     */
    private val wavPcmStream = ByteArrayOutputStream()
    /**
     * Guards wavPcmStream and audioRecord, and keeps the cap check and the write from interleaving
     * with stop or cancel.
     */
    private val wavLock = Any()
    /**
     * Set only after the recorder initialized. Stop and cancel take it and null it under the lock,
     * so only one of them reaches release.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Read and replaced without the lock, by whichever thread runs start, stop or cancel.
     */
    private var wavThread: Thread? = null

    /** 由 Activity 调用，绑定 method channel。 */
    fun attach(messenger: BinaryMessenger) {
        // The handler is registered before the channel is stored, so incoming calls and outgoing
        // events use the same instance.
        val ch = MethodChannel(messenger, CHANNEL_NAME)
        ch.setMethodCallHandler(::handleMethodCall)
        channel = ch
    }

    /** 由 Activity 调用，解绑 channel 和所有会话。 */
    fun detach() {
        // The handler is removed before the sessions are torn down, so Dart calls after detach
        // find no handler. Both cancels bump the generation, so late recognizer callbacks are
        // ignored.
        channel?.setMethodCallHandler(null)
        channel = null
        cancelSpeechInternal()
        cancelWavInternal()
    }

    /** [detach] 的别名。 */
    fun shutdown() = detach()

    /**
     * Each branch answers result once. Some answer later: after a permission dialog or inside a
     * posted main-thread task.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getCapability" -> {
                // Computed fresh on each call. This call never asks for permission.
                val supported = SpeechRecognizer.isRecognitionAvailable(activity)
                val granted = hasAudioPermission()
                result.success(
                    mapOf(
                        "supported" to supported,
                        "permissionGranted" to granted,
                        "offlineAvailable" to supported,
                        "statusLabel" to when {
                            // Checked in order, so a missing recognition service wins over a
                            // missing permission in the label.
                            !supported ->
                                "当前系统未安装语音识别服务，可配置自定义语音接口"
                            !granted -> "需要授予麦克风权限"
                            else -> "系统语音识别就绪"
                        },
                    ),
                )
            }
            "getWavCaptureCapability" -> {
                // A non-positive minimum buffer size means the device cannot record 16 kHz mono
                // 16-bit PCM.
                val minBuffer = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                val hasInput = hasAudioInputDevice()
                // granted is only true when capture is supported. A device with no input reports
                // permissionGranted false even if RECORD_AUDIO is held.
                val supported = minBuffer > 0 && hasInput
                val granted = supported && hasAudioPermission()
                result.success(
                    mapOf(
                        "supported" to supported,
                        "permissionGranted" to granted,
                        "statusLabel" to when {
                            // The missing-input label takes priority over the unsupported-format
                            // label, which takes priority over the permission label.
                            !hasInput -> "未检测到可用的音频输入设备"
                            minBuffer <= 0 -> "当前设备不支持 16kHz 麦克风录音"
                            !granted -> "需要授予麦克风权限"
                            else -> "麦克风录音就绪"
                        },
                    ),
                )
            }
            "requestPermission" -> ensureAudioPermission { granted ->
                result.success(granted)
            }
            "startListening" -> {
                // A missing or blank locale falls back to "zh-CN". A value such as " en-US " is
                // trimmed to "en-US".
                val locale = call.argument<String>("locale")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "zh-CN"
                startListening(locale, result)
            }
            "stopListening" -> {
                // The generation is captured before posting. A cancel or new start in between
                // turns the posted block into a no-op that only clears the timer and answers.
                val session = sessionGen.get()
                mainHandler.post {
                    // Clears any earlier timer, so repeated stop calls never stack timers.
                    clearStopSafetyRunnableOnMain()
                    if (sttActive && session == sessionGen.get()) {
                        // Before readiness the recognizer may never report back, so the session
                        // ends at once with whatever partial exists, often an empty string.
                        if (!recognizerReady) {
                            // recognizer 尚未就绪，系统可能不调用 onResults/onError。
                            // 直接结束会话，使用已有的 lastPartialText 作为结果。
                            sttActive = false
                            val text = lastPartialText
                            lastPartialText = ""
                            destroyRecognizerOnMain()
                            channel?.invokeMethod(
                                "onSpeechFinal",
                                mapOf("text" to text),
                            )
                        } else {
                            // recognizer 已就绪，正常停止识别并等待系统返回最终结果。
                            runCatching { speechRecognizer?.stopListening() }
                            // 安全定时器：若系统在 STOP_SAFETY_TIMEOUT_MS 后仍未回调，强制结束。
                            // The generation is checked again because onResults or onError may
                            // finish the session first. Both of them clear this timer, and the
                            // sttActive check covers a callback that arrives in the same tick.
                            val runnable = Runnable {
                                // The field is cleared first because this runnable has already
                                // fired, so a later clear call does not try to remove it.
                                stopSafetyRunnable = null
                                // onResults or onError may already have ended this session, or a
                                // newer session may own the recognizer. In either case nothing is
                                // sent.
                                if (sttActive && session == sessionGen.get()) {
                                    sttActive = false
                                    val text = lastPartialText
                                    lastPartialText = ""
                                    destroyRecognizerOnMain()
                                    channel?.invokeMethod(
                                        "onSpeechFinal",
                                        mapOf("text" to text),
                                    )
                                }
                            }
                            // Stored so that onResults, onError and destroyRecognizerOnMain can
                            // remove the timer before it fires.
                            stopSafetyRunnable = runnable
                            mainHandler.postDelayed(runnable, STOP_SAFETY_TIMEOUT_MS)
                        }
                    }
                    // Answered with null whether or not a session was active. The transcript
                    // arrives only through onSpeechFinal.
                    result.success(null)
                }
            }
            "cancelListening" -> {
                // The generation bump inside the cancel happens immediately, not in a post. A
                // permission continuation or listener callback that runs before the posted
                // teardown is already stale.
                cancelSpeechInternal()
                result.success(null)
            }
            "startWavRecording" -> startWavRecording(result)
            "stopWavRecording" -> stopWavRecording(result)
            "cancelWavRecording" -> {
                cancelWavInternal()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Reports only the current grant state and never prompts.
     */
    private fun hasAudioPermission(): Boolean =
        activity.checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * An input device is assumed present when AudioManager is unavailable or the device query
     * throws. Only a definite empty list counts as no input.
     */
    private fun hasAudioInputDevice(): Boolean {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return true
        return runCatching {
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).isNotEmpty()
        }.getOrElse { true }
    }

    /**
     * Already granted means the callback runs synchronously on the caller's thread. Otherwise the
     * callback waits for onRequestPermissionsResult.
     */
    private fun ensureAudioPermission(onResult: (Boolean) -> Unit) {
        if (hasAudioPermission()) {
            onResult(true)
            return
        }
        // Only one continuation can wait. An older one is completed with false before it is
        // replaced, so its Dart call still gets an answer. For example, two starts during one
        // dialog leave the first answered with success(false), because its generation is already
        // stale.
        pendingPermissionContinuation?.invoke(false)
        pendingPermissionContinuation = onResult
        activity.requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_RECORD_AUDIO,
        )
    }

    /** 由 Activity.onRequestPermissionsResult 调用；非识别相关请求返回 false。 */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Other request codes return false so the activity can handle them itself.
        if (requestCode != REQUEST_RECORD_AUDIO) return false
        // An empty grant array, as from an interrupted request, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        // Cleared before the call, so a continuation that requests permission again can install a
        // new one.
        val cont = pendingPermissionContinuation
        pendingPermissionContinuation = null
        cont?.invoke(granted)
        return true
    }

    private fun startListening(locale: String, result: MethodChannel.Result) {
        // Checked before the generation bump, so a call on a device without recognition leaves a
        // running session untouched.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            result.error(
                "UNSUPPORTED",
                "当前设备缺少系统语音识别服务，请在识别设置中切换自定义语音接口",
                null,
            )
            return
        }
        // Bumped before the permission wait. Any start or cancel during the dialog makes this
        // session stale.
        val session = sessionGen.incrementAndGet()
        ensureAudioPermission { granted ->
            // 用户可能在权限弹窗期间再次点击麦克风等触发新会话。
            // 若 [session] 已失效，本次不再启动识别，避免与新会话并发。
            if (session != sessionGen.get()) {
                // A superseded start answers success(false), not an error.
                result.success(false)
                return@ensureAudioPermission
            }
            if (!granted) {
                result.error(
                    "PERMISSION_DENIED",
                    "未获得麦克风录音权限，请在系统设置中开启",
                    null,
                )
                return@ensureAudioPermission
            }
            // Recognizer creation and state resets happen in a main-thread post, the same thread
            // as the stop handler and the teardown.
            mainHandler.post {
                // 切换到 listening 模式前，若 AI 录音仍占用麦克风，先停止并释放。
                cancelWavInternal(bumpSession = false)
                // Removes any leftover recognizer and timer, and resets readiness, before a new
                // one is created.
                destroyRecognizerOnMain()
                lastPartialText = ""
                recognizerReady = false
                speechBegun = false
                try {
                    val recognizer = SpeechRecognizer.createSpeechRecognizer(activity)
                    speechRecognizer = recognizer
                    // Set before startListening, so the first callbacks pass the active check.
                    sttActive = true
                    recognizer.setRecognitionListener(object : RecognitionListener {
                        override fun onReadyForSpeech(params: Bundle?) {
                            // Each callback checks both conditions. The generation rejects
                            // callbacks that belong to a superseded session, and sttActive rejects
                            // late callbacks after this session has finished.
                            if (!sttActive || session != sessionGen.get()) return
                            recognizerReady = true
                        }

                        override fun onBeginningOfSpeech() {
                            if (!sttActive || session != sessionGen.get()) return
                            // Beginning of speech also implies readiness, in case onReadyForSpeech
                            // never arrived.
                            recognizerReady = true
                            speechBegun = true
                        }

                        override fun onRmsChanged(rmsdB: Float) {}

                        override fun onBufferReceived(buffer: ByteArray?) {}

                        // Nothing happens here. The session ends in onResults or onError, or
                        // through the stop safety timer.
                        override fun onEndOfSpeech() {
                            // 用户停止说话：保持 sttActive = true，
                            // 等待系统触发 onResults 或 onError。
                        }

                        // Ends the session and removes the safety timer before deciding what to
                        // report.
                        override fun onError(error: Int) {
                            if (!sttActive || session != sessionGen.get()) return
                            sttActive = false
                            clearStopSafetyRunnableOnMain()
                            val partialSnapshot = lastPartialText
                            lastPartialText = ""
                            // NO_MATCH，或用户已开口后的 CLIENT 错误：录入已结束但无结论；
                            // 若此前已有 partial，按最终文本返回。
                            val softFinish =
                                error == SpeechRecognizer.ERROR_NO_MATCH ||
                                    (error == SpeechRecognizer.ERROR_CLIENT && speechBegun)
                            // SPEECH_TIMEOUT：若已有 partial，按与 NO_MATCH 相同策略当作结束句处理。
                            val softAckAfterMandatoryTimeout =
                                error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT &&
                                    partialSnapshot.isNotEmpty()
                            // Both soft cases need non-empty partial text. Example: NO_MATCH after
                            // partial "lunch 30" sends onSpeechFinal with "lunch 30". NO_MATCH
                            // with no partial falls through and becomes the NO_SPEECH error.
                            // CLIENT before speech began is always mapped as an error.
                            if ((softFinish || softAckAfterMandatoryTimeout) && partialSnapshot.isNotEmpty()) {
                                channel?.invokeMethod(
                                    "onSpeechFinal",
                                    mapOf("text" to partialSnapshot),
                                )
                                // The recognizer is destroyed after the event is sent, which also
                                // resets readiness.
                                destroyRecognizerOnMain()
                                return
                            }
                            // Dart receives only the mapped code and message, never the raw error
                            // number.
                            val mapped = mapSpeechError(error)
                            channel?.invokeMethod(
                                "onSpeechError",
                                mapOf(
                                    "code" to mapped.first,
                                    "message" to mapped.second,
                                ),
                            )
                            destroyRecognizerOnMain()
                        }

                        override fun onResults(results: Bundle?) {
                            if (!sttActive || session != sessionGen.get()) return
                            sttActive = false
                            clearStopSafetyRunnableOnMain()
                            // Only the first hypothesis is used. A missing list or a blank entry
                            // such as "  " trims to empty and falls back to the last partial.
                            val text = results
                                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                ?.firstOrNull()
                                ?.trim()
                                .orEmpty()
                                .ifEmpty { lastPartialText }
                            lastPartialText = ""
                            channel?.invokeMethod(
                                "onSpeechFinal",
                                mapOf("text" to text),
                            )
                            destroyRecognizerOnMain()
                        }

                        override fun onPartialResults(partialResults: Bundle?) {
                            if (!sttActive || session != sessionGen.get()) return
                            // Any partial marks the recognizer ready. A stop after a partial then
                            // waits for final results instead of ending at once.
                            recognizerReady = true
                            speechBegun = true
                            val text = partialResults
                                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                ?.firstOrNull()
                                ?.trim()
                                .orEmpty()
                            // Empty partials neither overwrite the stored partial nor reach Dart.
                            if (text.isNotEmpty()) {
                                lastPartialText = text
                                channel?.invokeMethod(
                                    "onSpeechPartial",
                                    mapOf("text" to text),
                                )
                            }
                        }

                        override fun onEvent(eventType: Int, params: Bundle?) {}
                    })
                    // Partial results must be enabled because they feed the lastPartialText
                    // fallback. Only one hypothesis is requested.
                    recognizer.startListening(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                            putExtra(
                                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                            )
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        },
                    )
                    // true means recognition started. It does not mean anything was recognized.
                    result.success(true)
                } catch (e: SecurityException) {
                    // Start failures leave no recognizer and no active session behind.
                    sttActive = false
                    destroyRecognizerOnMain()
                    result.error(
                        "PERMISSION_DENIED",
                        "系统语音服务权限受限，请在识别设置中切换自定义语音接口",
                        null,
                    )
                } catch (e: Throwable) {
                    sttActive = false
                    destroyRecognizerOnMain()
                    result.error(
                        "SPEECH_START_FAILED",
                        "无法启动系统语音服务：${e.message ?: "服务不可用"}",
                        null,
                    )
                }
            }
        }
    }

    /**
     * The bump happens synchronously and the state reset is posted. startWavRecording passes
     * false, so its own new generation is not invalidated.
     */
    private fun cancelSpeechInternal(bumpSession: Boolean = true) {
        if (bumpSession) {
            sessionGen.incrementAndGet()
        }
        mainHandler.post {
            sttActive = false
            lastPartialText = ""
            destroyRecognizerOnMain()
        }
    }

    /**
     * Clears the timer and flags even when no recognizer exists. The field is nulled first, and
     * cancel and destroy are guarded separately, so one failing does not skip the other.
     */
    private fun destroyRecognizerOnMain() {
        clearStopSafetyRunnableOnMain()
        recognizerReady = false
        speechBegun = false
        val recognizer = speechRecognizer ?: return
        speechRecognizer = null
        runCatching { recognizer.cancel() }
        runCatching { recognizer.destroy() }
    }

    /**
     * Removes the pending timer, if any, from the handler and forgets it.
     */
    private fun clearStopSafetyRunnableOnMain() {
        val r = stopSafetyRunnable ?: return
        stopSafetyRunnable = null
        mainHandler.removeCallbacks(r)
    }

    private fun startWavRecording(result: MethodChannel.Result) {
        // Bumped before the permission wait, the same way as a recognizer start, so either mode
        // supersedes the other.
        val session = sessionGen.incrementAndGet()
        ensureAudioPermission { granted ->
            if (session != sessionGen.get()) {
                result.success(false)
                return@ensureAudioPermission
            }
            if (!granted) {
                result.error(
                    "PERMISSION_DENIED",
                    "未获得麦克风录音权限，请在系统设置中开启",
                    null,
                )
                return@ensureAudioPermission
            }
            // A running recognizer and an older recording are both released without bumping, so
            // this session stays current.
            cancelSpeechInternal(bumpSession = false)
            cancelWavInternal(bumpSession = false)

            // The device and format checks run after permission, right before the recorder is
            // built.
            if (!hasAudioInputDevice()) {
                result.error("NO_DEVICE", "未检测到可用的音频输入设备", null)
                return@ensureAudioPermission
            }

            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minBuffer <= 0) {
                result.error("UNSUPPORTED", "当前设备不支持 16kHz 音频采集", null)
                return@ensureAudioPermission
            }
            // Twice the minimum buffer, but at least 6400 bytes, which is 0.2 s at 32000 bytes/s.
            // Example: a minimum of 1280 gives 6400, and a minimum of 4096 gives 8192.
            val bufferSize = maxOf(minBuffer * 2, 6400)
            val record = try {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                )
            } catch (e: SecurityException) {
                result.error("PERMISSION_DENIED", "未获得麦克风录音权限", null)
                return@ensureAudioPermission
            } catch (e: Throwable) {
                result.error("AUDIO_INIT_FAILED", "无法初始化麦克风：${e.message}", null)
                return@ensureAudioPermission
            }
            // The constructor can return an uninitialized recorder instead of throwing. That
            // recorder is released here.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                result.error(
                    "AUDIO_INIT_FAILED",
                    "麦克风初始化未完成，请检查是否被其他应用占用",
                    null,
                )
                return@ensureAudioPermission
            }

            // The recorder is published and the flag set under the lock before recording starts,
            // so a stop or cancel arriving now can find and release it.
            synchronized(wavLock) {
                wavPcmStream.reset()
                audioRecord = record
                wavRecording.set(true)
            }
            try {
                record.startRecording()
            } catch (e: Throwable) {
                // Rolls back the published state so that stop or cancel will not touch a recorder
                // that is about to be released here.
                synchronized(wavLock) {
                    wavRecording.set(false)
                    audioRecord = null
                }
                record.release()
                result.error("AUDIO_START_FAILED", "启动录音失败：${e.message}", null)
                return@ensureAudioPermission
            }

            // The capture thread starts only after recording succeeded, and the result reports
            // true only then.
            wavThread = Thread {
                captureWavFrames(record)
            }.apply {
                name = "WellaTroWavCapture"
                start()
            }
            result.success(true)
        }
    }

    private fun captureWavFrames(record: AudioRecord) {
        // 3200 bytes is 1600 samples, or 0.1 s of audio. A read of zero simply loops again.
        val chunk = ByteArray(3200)
        while (wavRecording.get()) {
            val read = record.read(chunk, 0, chunk.size)
            if (read > 0) {
                // wavLock 串行化 PCM 流与 [wavRecording]，保护 [MAX_PCM_BYTES]。
                synchronized(wavLock) {
                    // A chunk that would pass the cap is dropped whole and capture stops, so the
                    // buffer never exceeds MAX_PCM_BYTES. Example: at 1,918,000 bytes a 3200-byte
                    // read would reach 1,921,200, so the chunk is discarded. The recorder stays
                    // open until stop or cancel.
                    if (wavPcmStream.size() + read <= MAX_PCM_BYTES) {
                        wavPcmStream.write(chunk, 0, read)
                    } else {
                        wavRecording.set(false)
                    }
                }
            } else if (read < 0) {
                // A negative read is an AudioRecord error code and ends the loop. wavRecording
                // keeps its value until stop or cancel.
                break
            }
        }
    }

    private fun stopWavRecording(result: MethodChannel.Result) {
        // The flag is cleared first, then the recorder is stopped so a blocked read returns, then
        // the thread is joined for up to 400 ms. The buffer is read only after that.
        wavRecording.set(false)
        // The recorder is read under the lock but stopped outside it, so the capture thread can
        // still finish its synchronized write.
        val record = synchronized(wavLock) { audioRecord }
        if (record != null) {
            runCatching { record.stop() }
        }
        val thread = wavThread
        wavThread = null
        if (thread != null) {
            try {
                // An interrupt or timeout is ignored. The buffer is taken anyway.
                thread.join(400)
            } catch (e: InterruptedException) {
            }
        }
        val pcm: ByteArray
        val finalRecord: AudioRecord?
        synchronized(wavLock) {
            // Taking and nulling the recorder under the lock means a concurrent cancel finds null
            // and skips release.
            finalRecord = audioRecord
            audioRecord = null
            pcm = wavPcmStream.toByteArray()
            wavPcmStream.reset()
        }
        if (finalRecord != null) {
            // Stopping a second time is harmless here because each call is wrapped.
            runCatching { finalRecord.stop() }
            runCatching { finalRecord.release() }
        }
        // Under 3200 bytes, or 0.1 s, counts as no audio. This also covers a stop with no
        // recording, where the buffer is empty.
        if (pcm.size < MIN_VALID_PCM_BYTES) {
            result.error("EMPTY_AUDIO", "未采集到有效语音，请按住说话稍长一些", null)
            return
        }
        // A recording cut off by the cap still returns its first 60 s here.
        result.success(wrapPcm16MonoWav(pcm))
    }

    /**
     * Performs the same teardown as stop with a shorter join, and discards the buffer. By default
     * it bumps the generation, so pending permission continuations and recognizer callbacks become
     * stale.
     */
    private fun cancelWavInternal(bumpSession: Boolean = true) {
        if (bumpSession) {
            sessionGen.incrementAndGet()
        }
        wavRecording.set(false)
        val record = synchronized(wavLock) { audioRecord }
        if (record != null) {
            runCatching { record.stop() }
        }
        val thread = wavThread
        wavThread = null
        // [wavRecording]=false 且 [AudioRecord.stop] 后录音线程很快退出，join 超时仅为兜底。
        if (thread != null) {
            try {
                thread.join(200)
            } catch (e: InterruptedException) {
            }
        }
        val finalRecord: AudioRecord?
        synchronized(wavLock) {
            finalRecord = audioRecord
            audioRecord = null
            // The discarded PCM is cleared under the lock so the next start begins empty.
            wavPcmStream.reset()
        }
        if (finalRecord != null) {
            runCatching { finalRecord.stop() }
            runCatching { finalRecord.release() }
        }
    }

    /** 16kHz / 16bit / 单声道 PCM → WAV（16kHz 16bit 下 32000 bytes/s）。 */
    private fun wrapPcm16MonoWav(pcm: ByteArray): ByteArray {
        // Builds the standard 44-byte little-endian RIFF/WAVE header in front of the unchanged PCM
        // data.
        val totalDataLen = pcm.size
        // 16000 samples/s times 2 bytes per mono sample gives 32000 bytes/s.
        val byteRate = SAMPLE_RATE_HZ * 2
        // Example: 32000 bytes of PCM give a 32044-byte file.
        val totalLen = 44 + totalDataLen
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put('R'.code.toByte())
        header.put('I'.code.toByte())
        header.put('F'.code.toByte())
        header.put('F'.code.toByte())
        // The RIFF size excludes the "RIFF" tag and this size field itself. In the example that is
        // 32044 - 8 = 32036.
        header.putInt(totalLen - 8)
        header.put('W'.code.toByte())
        header.put('A'.code.toByte())
        header.put('V'.code.toByte())
        header.put('E'.code.toByte())
        header.put('f'.code.toByte())
        header.put('m'.code.toByte())
        header.put('t'.code.toByte())
        header.put(' '.code.toByte())
        // The fmt chunk is 16 bytes long. It declares format 1 (uncompressed PCM) and 1 channel.
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        header.putInt(SAMPLE_RATE_HZ)
        header.putInt(byteRate)
        // The block align is 2 bytes per frame, and each sample is 16 bits.
        header.putShort(2)
        header.putShort(16)
        header.put('d'.code.toByte())
        header.put('a'.code.toByte())
        header.put('t'.code.toByte())
        header.put('a'.code.toByte())
        // The data chunk size is the raw PCM length, with no padding added.
        header.putInt(totalDataLen)
        val wav = ByteArray(totalLen)
        // The header bytes are copied first, and the samples follow at offset 44.
        System.arraycopy(header.array(), 0, wav, 0, 44)
        System.arraycopy(pcm, 0, wav, 44, totalDataLen)
        return wav
    }

    companion object {
        /**
         * Dart must open a channel with exactly this name to reach this bridge.
         */
        const val CHANNEL_NAME = "com.wellatro/speech"
        /**
         * Used only to recognize this bridge's own permission result in
         * onRequestPermissionsResult.
         */
        const val REQUEST_RECORD_AUDIO = 4102
        /**
         * The same rate drives capture, the capability probe and the WAV header, so they always
         * agree.
         */
        private const val SAMPLE_RATE_HZ = 16000
        // 60 秒 @16kHz 16bit 单声道（60 * 32000）。
        private const val MAX_PCM_BYTES = 1920000
        /**
         * 3200 bytes at 32000 bytes/s is 0.1 s.
         */
        private const val MIN_VALID_PCM_BYTES = 3200
        /** 用户松手后系统最长等待 onError/onResults 的时间；超时后强制结束识别并返回已有 partial。 */
        private const val STOP_SAFETY_TIMEOUT_MS = 1500L

        // 较新系统版本的 SpeechRecognizer 错误码，按字面量定义。
        private const val ERROR_TOO_MANY_REQUESTS = 10
        /**
         * Used only by mapSpeechError.
         */
        private const val ERROR_SERVER_DISCONNECTED = 11
        private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
        private const val ERROR_LANGUAGE_UNAVAILABLE = 13

        // 不回显 [SpeechRecognizer] 底层错误号，统一映射为产品友好文案。
        internal fun mapSpeechError(error: Int): Pair<String, String> = when (error) {
            // onError only reaches these two codes here when no partial text exists. With a
            // partial, it reports a final result instead.
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH -> "NO_SPEECH" to
                "未听到清晰语音，请靠近麦克风再试一次"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
            ERROR_TOO_MANY_REQUESTS -> "SERVICE_BUSY" to
                "系统语音服务正忙，请稍候重试或在识别设置中切换自定义语音接口"
            SpeechRecognizer.ERROR_AUDIO -> "AUDIO_ERROR" to
                "麦克风采音异常，请检查录音设备"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "PERMISSION_DENIED" to
                "未获得麦克风权限，请在系统设置中授权"
            // CLIENT lands here only when speech had not begun or no partial existed. Otherwise
            // onError treats it as a soft finish.
            SpeechRecognizer.ERROR_SERVER,
            SpeechRecognizer.ERROR_CLIENT,
            ERROR_SERVER_DISCONNECTED,
            ERROR_LANGUAGE_NOT_SUPPORTED,
            ERROR_LANGUAGE_UNAVAILABLE -> "SERVICE_UNAVAILABLE" to
                "当前系统语音服务暂不可用或受系统限制，可在识别设置中配置自定义语音接口"
            // Unknown codes fall to the else branch, which reuses the SERVICE_UNAVAILABLE code and
            // message.
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "NETWORK_REQUIRED" to
                "系统语音服务需要联网或离线语音包，也可在识别设置中切换自定义语音接口"
            else -> "SERVICE_UNAVAILABLE" to
                "当前系统语音服务暂不可用或受系统限制，可在识别设置中配置自定义语音接口"
        }
    }
}
