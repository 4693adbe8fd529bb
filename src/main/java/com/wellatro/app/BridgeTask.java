/*
 * Packs one of three deferred bridge callbacks into a single Runnable. The four Object fields are
 * generic slots whose meaning depends on kind, and run() casts them to the types the chosen
 * callback expects, so a wrong pairing of kind and arguments fails with ClassCastException when
 * the task runs.
 */
package com.wellatro.app;

import android.content.Context;
import android.net.Uri;

public final class BridgeTask implements Runnable {
    // Selects which bridge callback run() dispatches to.
    public final int kind;
    public final Object target;
    public final Object context;
    public final Object payload;
    public final Object extra;

    /**
     * The file-save task: run() hands it to FileBridge.writeSavedBytes.
     */
    public BridgeTask(FileBridge target, Context context, Uri fileUri, FileBridge.PendingSaveRequest request) {
        kind = 2;
        this.target = target;
        this.context = context;
        this.payload = fileUri;
        this.extra = request;
    }

    /**
     * Generic constructor for kinds 0 and 1. Its argument order (payload, extra, context) differs
     * from the field order, and for kind 1 the context slot carries a String rather than a
     * Context.
     */
    public BridgeTask(Object target, Object payload, Object extra, Object context, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AutomationBridge.rejectLiveCapture(
                        (AutomationBridge) target,
                        (CapturedPaymentEvent) payload,
                        (AutomationBridge.PendingLiveCapture) extra,
                        (Context) context
                );
                break;
            case 1:
                BiometricBridge.completeSession(
                        (BiometricBridge) target,
                        (BiometricBridge.AuthSession) payload,
                        (String) extra,
                        (String) context
                );
                break;
            // Any kind other than 0 or 1 lands here, including the 2 set by the file-save
            // constructor.
            default:
                FileBridge.writeSavedBytes(
                        (FileBridge) target,
                        (Context) context,
                        (Uri) payload,
                        (FileBridge.PendingSaveRequest) extra
                );
                break;
        }
    }
}
