/*
 * Forwards a dialog button click to BiometricBridge.onPinFallbackSelected, with the bridge and
 * auth session given at construction plus the dialog and the clicked button index.
 */
package com.wellatro.app;

import android.content.DialogInterface;

public final class AuthDialogClickListener implements DialogInterface.OnClickListener {
    public final BiometricBridge bridge;
    public final BiometricBridge.AuthSession session;

    public AuthDialogClickListener(BiometricBridge bridge, BiometricBridge.AuthSession session) {
        this.bridge = bridge;
        this.session = session;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BiometricBridge.onPinFallbackSelected(bridge, session, dialog, which);
    }
}
