package unnamed;

import android.hardware.biometrics.BiometricPrompt;

public final class Api28 {
    private Api28() {
    }

    /**
     * The argument must be a BiometricPrompt.Builder, otherwise the cast throws.
     */
    public static BiometricPrompt.Builder asBuilder(Object builder) {
        return (BiometricPrompt.Builder) builder;
    }
}
