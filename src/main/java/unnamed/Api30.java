package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

/**
 * API 30 (R) calls. The prompt and the availability check use the same authenticator set, so a
 * prompt is offered exactly when the check reports success. Device credentials are not in the
 * set: the prompt has a negative button, which the platform does not allow together with them.
 */
public final class Api30 {
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    private Api30() {
    }

    public static void configureAuthenticators(BiometricPrompt.Builder builder) {
        builder.setAllowedAuthenticators(AUTHENTICATORS);
    }

    /**
     * One of the BiometricManager BIOMETRIC_SUCCESS / BIOMETRIC_ERROR_* codes.
     */
    public static int canAuthenticate(BiometricManager manager) {
        return manager.canAuthenticate(AUTHENTICATORS);
    }
}
