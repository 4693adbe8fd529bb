/*
 * Defers the reply to a pending file save: run() reports success to FileBridge when kind is 0 and
 * an incomplete save for any other kind.
 */
package com.wellatro.app;

public final class PendingSaveRunnable implements Runnable {
    public final int kind;
    public final FileBridge.PendingSaveRequest request;

    public PendingSaveRunnable(FileBridge.PendingSaveRequest request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                FileBridge.replySaveSuccess(request);
                break;
            default:
                FileBridge.replySaveIncomplete(request);
                break;
        }
    }
}
