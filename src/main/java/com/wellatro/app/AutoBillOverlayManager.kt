/*
 * Shows a bottom-sheet confirmation for an automatically captured bill in a system overlay window
 * above whatever app is in front. The user can edit the remark, pick category or account chips,
 * and then ignore or confirm the draft. `show` moves work onto the main looper, waiting up to two
 * seconds, and `enqueueOrShowOnMain` either displays the sheet or queues the request while another
 * sheet is visible. Every dismissal path (close, back key, outside touch, either button) goes
 * through `dismissAndShowNextOnMain`, which shows the next queued request or falls back to a
 * notification. The shared fields are only read or written from code running on the main looper.
 */
package com.wellatro.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** 自动记账“待确认”气泡，使用系统悬浮窗直接覆盖在当前应用上。 */
object AutoBillOverlayManager {
    /**
     * Caps the wait queue. A request arriving while a sheet is visible and the queue already holds
     * this many is dropped, but `show` still reports true.
     */
    private const val MAX_PENDING_OVERLAYS = 10
    /**
     * Lets background callers post work to the main thread, where all view and queue state is
     * handled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * FIFO of requests that arrived while a sheet was showing. It is drained one entry per
     * dismissal, not all at once.
     */
    private val pendingQueue = ArrayDeque<AutoBillPromptRequest>()
    /**
     * `currentView` and `currentWindowManager` are assigned together only after `addView`
     * succeeds, and cleared together, so non-null `currentView` means a sheet is on screen.
     */
    private var currentView: View? = null
    private var currentWindowManager: WindowManager? = null
    /**
     * Application context from the most recent enqueue, reused to display queued requests after a
     * dismissal. It is never cleared.
     */
    private var lastAppContext: Context? = null

    /**
     * Returns true when the request was shown, queued, deduplicated or dropped at the cap. Returns
     * false when building or adding the window throws, or when the main thread does not run the
     * task within two seconds. The latch's countDown/await pair makes the `result` written on the
     * main thread visible to the waiting caller.
     */
    fun show(context: Context, request: AutoBillPromptRequest): Boolean {
        val app = context.applicationContext
        var result = false
        val cancelled = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val task = Runnable {
            // Skip if the caller already gave up waiting
            if (cancelled.get()) return@Runnable
            result = try {
                enqueueOrShowOnMain(app, request)
            } catch (_: Exception) {
                false
            }
            latch.countDown()
        }
        // On the main thread the task runs inline, because awaiting a latch that only this same
        // looper could release would block until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            mainHandler.post(task)
            // After a timeout the flag makes a task that runs later return before showing
            // anything. The latch is then never counted down, but nobody is waiting on it any
            // more.
            if (!latch.await(2, TimeUnit.SECONDS)) {
                cancelled.set(true)
                return false
            }
        }
        return result
    }

    /**
     * Unlike user dismissals, this discards every queued request as well as the visible sheet. Off
     * the main thread it only posts the work and returns without waiting.
     */
    fun dismiss() {
        val task = Runnable { clearAndDismiss() }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    /**
     * Tries queued requests in order until one is added. For example, with queue [A, B], if adding
     * A throws, A is posted as a notification and then B is tried. If no enqueue has happened yet,
     * the current sheet is removed and the queue is left untouched.
     */
    private fun dismissAndShowNextOnMain() {
        dismissCurrentOnlyOnMain()
        val ctx = lastAppContext ?: return
        while (pendingQueue.isNotEmpty()) {
            val next = pendingQueue.removeFirst()
            val shown = try {
                showOnMain(ctx, next)
            } catch (_: Exception) {
                false
            }
            if (shown) return
            AutoBillPromptNotifier.postPrompt(ctx, next)
        }
    }

    /**
     * Fields are nulled before `removeView` so that a throwing removal cannot leave a stale
     * reference behind. Removal errors are ignored.
     */
    private fun dismissCurrentOnlyOnMain() {
        val view = currentView
        val wm = currentWindowManager
        currentView = null
        currentWindowManager = null
        view?.let { v -> wm?.let { manager -> try { manager.removeView(v) } catch (_: Exception) {} } }
    }

    private fun clearAndDismiss() {
        pendingQueue.clear()
        dismissCurrentOnlyOnMain()
    }

    /**
     * Deduplication only compares against queued entries, not the request currently on screen, and
     * requests with a null `draftId` are never deduplicated.
     */
    private fun enqueueOrShowOnMain(context: Context, request: AutoBillPromptRequest): Boolean {
        lastAppContext = context
        if (currentView != null) {
            val draftId = request.draftId
            if (draftId != null) {
                for (p in pendingQueue) if (p.draftId == draftId) return true
            }
            if (pendingQueue.size < MAX_PENDING_OVERLAYS) pendingQueue.addLast(request)
            return true
        }
        return showOnMain(context, request)
    }

    /**
     * Any visible sheet is removed first, so calling this always replaces rather than stacks. If
     * `addView` throws, the exception reaches the callers' catch blocks with the current fields
     * still null.
     */
    private fun showOnMain(context: Context, request: AutoBillPromptRequest): Boolean {
        dismissCurrentOnlyOnMain()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDark = nightMode == Configuration.UI_MODE_NIGHT_YES
        val palette = Palette(isDark)
        val config = AutoBillNativeInbox.loadConfig(context)
        // A `recordType` of 2 selects the transfer layout: two account rows, no category row, and
        // the category dropped from the submitted action.
        val isTransfer = request.recordType == 2
        val draftId = request.draftId

        // These selections are per-sheet locals captured by the chip callbacks and the confirm
        // listener. They start from the request's own ids, and a transfer starts with no category.
        var selectedCategoryId: Int? = if (isTransfer) null else request.categoryId
        var selectedAssetId: Int? = request.assetId
        var selectedToAssetId: Int? = request.toAssetId

        // Back key and outside touches on the root lead to the same advance-the-queue dismissal as
        // the close button.
        val root = OverlayRoot(context) { dismissAndShowNextOnMain() }
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 20))
        root.background = GradientDrawable().apply {
            setColor(palette.sheet)
            // `GradientDrawable` radii come as x/y pairs for top-left, top-right, bottom-right,
            // bottom-left, so only the top corners are rounded for a sheet anchored at the bottom.
            cornerRadii = floatArrayOf(
                dp(context, 24).toFloat(), dp(context, 24).toFloat(),
                dp(context, 24).toFloat(), dp(context, 24).toFloat(),
                0f, 0f, 0f, 0f,
            )
        }

        val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            TextView(context).apply {
                text = if (isTransfer) "待确认转账" else "待确认记账"
                setTextColor(palette.subtext)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        header.addView(
            TextView(context).apply {
                text = "✕"
                gravity = Gravity.CENTER
                setTextColor(palette.subtext)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4))
                setOnClickListener { dismissAndShowNextOnMain() }
            },
        )
        root.addView(header)

        root.addView(
            TextView(context).apply {
                text = request.currencySymbol + request.amountFormatted
                setTextColor(palette.text)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(context, 4), 0, dp(context, 8))
            },
        )

        val merchantInput = EditText(context).apply {
            setText(request.merchant)
            hint = "商户 / 备注"
            setTextColor(palette.text)
            setHintTextColor(palette.subtext)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            inputType = InputType.TYPE_CLASS_TEXT
            maxLines = 1
            setSingleLine(true)
            background = pill(context, palette.field, 12)
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
        }
        root.addView(merchantInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Only categories matching the request's record type are offered. If none match, the full
        // category list is shown instead.
        val matchingCategories = config.categories.filter { it.recordType == request.recordType }
        val categoryOptions = matchingCategories.ifEmpty { config.categories }

        // Make sure the request's own accounts are selectable even if missing from the config
        var assetOpts: List<PromptOption> = config.assets
        val assetId = request.assetId
        val assetName = request.assetName
        // The source account is prepended and the target account appended. If both carry the same
        // missing id, the second check finds the one just added, so it is listed once.
        if (assetId != null && assetName != null && assetOpts.none { it.id == assetId }) {
            assetOpts = listOf(PromptOption(assetId, assetName, null)) + assetOpts
        }
        val toAssetId = request.toAssetId
        val toAssetName = request.toAssetName
        if (toAssetId != null && toAssetName != null && assetOpts.none { it.id == toAssetId }) {
            assetOpts = assetOpts + listOf(PromptOption(toAssetId, toAssetName, null))
        }

        if (isTransfer) {
            chipRow(root, context, palette, "转出账户", assetOpts, selectedAssetId) { selectedAssetId = it }
            chipRow(root, context, palette, "转入账户", assetOpts, selectedToAssetId) { selectedToAssetId = it }
        } else {
            var finalCategories: List<PromptOption> = categoryOptions
            val categoryId = request.categoryId
            val categoryName = request.categoryName
            // The request's category is prepended only when both its id and name are present and
            // it is absent from the options.
            if (categoryId != null && categoryName != null && finalCategories.none { it.id == categoryId }) {
                finalCategories = listOf(PromptOption(categoryId, categoryName, null)) + finalCategories
            }
            chipRow(root, context, palette, "分类", finalCategories, selectedCategoryId) { selectedCategoryId = it }
            chipRow(root, context, palette, "账户", assetOpts, selectedAssetId) { selectedAssetId = it }
        }

        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(context, 18), 0, 0) }
        actions.addView(
            TextView(context).apply {
                text = "忽略"
                gravity = Gravity.CENTER
                setTextColor(palette.chipText)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTypeface(typeface, Typeface.BOLD)
                background = pill(context, palette.chip, 14)
                setPadding(0, dp(context, 13), 0, dp(context, 13))
                // The sheet is dismissed, and the next queued request possibly shown, before the
                // ignore action is reported for this sheet's `draftId`.
                setOnClickListener {
                    dismissAndShowNextOnMain()
                    AutoBillPromptNotifier.handlePromptAction(context, AutoBillPromptNotifier.ACTION_IGNORE_DRAFT, draftId, null)
                }
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        actions.addView(
            TextView(context).apply {
                text = "直接入账"
                gravity = Gravity.CENTER
                setTextColor(palette.onAccent)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTypeface(typeface, Typeface.BOLD)
                background = pill(context, palette.accent, 14)
                setPadding(0, dp(context, 13), 0, dp(context, 13))
                setOnClickListener {
                    // The remark is trimmed, and a null text becomes an empty string. It may
                    // therefore be empty even when the request had a merchant.
                    val updatedMerchant = merchantInput.text?.toString()?.trim() ?: ""
                    dismissAndShowNextOnMain()
                    // The category is sent only for non-transfers and the target account only for
                    // transfers. Any of these ids can still be null if the request had none and no
                    // chip was tapped.
                    AutoBillPromptNotifier.handlePromptAction(
                        context, AutoBillPromptNotifier.ACTION_CONFIRM_DRAFT, draftId, null,
                        categoryId = if (isTransfer) null else selectedCategoryId,
                        assetId = selectedAssetId,
                        toAssetId = if (isTransfer) selectedToAssetId else null,
                        remark = updatedMerchant,
                    )
                }
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f).apply { leftMargin = dp(context, 12) },
        )
        root.addView(actions)

        // `FLAG_NOT_TOUCH_MODAL` lets touches outside the sheet reach the app beneath.
        // `FLAG_WATCH_OUTSIDE_TOUCH` still reports them to the root as `ACTION_OUTSIDE`. Leaving
        // out `FLAG_NOT_FOCUSABLE` keeps the window focusable so the remark field and the back key
        // work.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT,
        )
        lp.gravity = Gravity.BOTTOM
        // The keyboard stays hidden when the sheet appears, and the window resizes when it opens.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN

        wm.addView(root, lp)
        currentView = root
        currentWindowManager = wm
        return true
    }

    /**
     * An empty option list adds neither the title nor the row, so that selection keeps its initial
     * value and cannot be changed.
     */
    private fun chipRow(
        root: OverlayRoot, context: Context, palette: Palette, title: String,
        options: List<PromptOption>, selected: Int?, onPick: (Int) -> Unit,
    ) {
        if (options.isEmpty()) return
        root.addView(
            TextView(context).apply {
                text = title
                setTextColor(palette.subtext)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setPadding(0, dp(context, 12), 0, dp(context, 6))
            },
        )
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Chips are keyed by option id for repainting. An initially selected id that matches no
        // option highlights nothing but is still submitted on confirm.
        val chips = LinkedHashMap<Int, TextView>()
        options.forEach { option ->
            chips[option.id] = TextView(context).apply {
                text = option.name
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setPadding(dp(context, 14), dp(context, 7), dp(context, 14), dp(context, 7))
                maxLines = 1
                // Updates the caller's selection first, then repaints every chip, so exactly one
                // chip, the tapped one, is highlighted.
                setOnClickListener {
                    onPick(option.id)
                    paintChips(chips, palette, context, option.id)
                }
            }.also {
                row.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(context, 8) })
            }
        }
        paintChips(chips, palette, context, selected)
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }
        root.addView(scroll)
    }

    /**
     * Example: chips {3, 5, 8} with selected 5 gives chip 5 accent colors and chips 3 and 8 plain
     * chip colors. A null selection leaves all of them plain.
     */
    private fun paintChips(chips: LinkedHashMap<Int, TextView>, palette: Palette, context: Context, selected: Int?) {
        chips.forEach { (id, view) ->
            val on = id == selected
            view.background = pill(context, if (on) palette.accent else palette.chip, 18)
            view.setTextColor(if (on) palette.onAccent else palette.chipText)
        }
    }

    /**
     * The result is truncated, not rounded. For example, 20 dp at density 2.625 is 52.5 px, which
     * becomes 52.
     */
    private fun dp(context: Context, value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
    private fun pill(context: Context, color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply { setColor(color); cornerRadius = dp(context, radiusDp).toFloat() }

    /**
     * Root view of the sheet that turns the back key and outside touches into the supplied
     * dismissal callback.
     */
    class OverlayRoot(context: Context, private val onDismiss: () -> Unit) : LinearLayout(context) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Both the down and up events of back are consumed, but dismissal fires only on up, so
            // one press dismisses once.
            if (event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
            if (event.action == KeyEvent.ACTION_UP) onDismiss()
            return true
        }
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // This event is delivered only because the window sets `FLAG_WATCH_OUTSIDE_TOUCH`.
            // Consuming it prevents further handling by the base class.
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                onDismiss()
                return true
            }
            return super.onTouchEvent(event)
        }
    }

    /**
     * Each color role gets its light or dark value once, at construction, from the night-mode flag
     * computed in `showOnMain`.
     */
    class Palette(dark: Boolean) {
        val sheet = if (dark) Color.parseColor("#1E293B") else Color.WHITE
        val text = if (dark) Color.parseColor("#F1F5F9") else Color.parseColor("#0F172A")
        val subtext = if (dark) Color.parseColor("#94A3B8") else Color.parseColor("#64748B")
        val chip = if (dark) Color.parseColor("#334155") else Color.parseColor("#E2E8F0")
        val chipText = if (dark) Color.parseColor("#E2E8F0") else Color.parseColor("#334155")
        val field = if (dark) Color.parseColor("#0F172A") else Color.parseColor("#F1F5F9")
        val accent = if (dark) Color.parseColor("#14B8A6") else Color.parseColor("#0F766E")
        val onAccent = if (dark) Color.parseColor("#042F2E") else Color.WHITE
    }
}
