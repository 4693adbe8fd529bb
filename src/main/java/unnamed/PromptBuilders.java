package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

/**
 * Pass-throughs to the platform BiometricPrompt.Builder (API 28).
 */
public final class PromptBuilders {
    private PromptBuilders() {
    }

    /**
     * Nothing needs to be set up before a builder is created; kept as the first step of building a
     * prompt.
     */
    public static void prepare() {
    }

    public static BiometricPrompt.Builder newBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.Builder setSubtitle(BiometricPrompt.Builder builder, CharSequence subtitle) {
        return builder.setSubtitle(subtitle);
    }

    /**
     * The listener runs on the executor when the negative button is pressed.
     */
    public static BiometricPrompt.Builder setNegativeButton(BiometricPrompt.Builder builder, CharSequence text,
            Executor executor, DialogInterface.OnClickListener listener) {
        return builder.setNegativeButton(text, executor, listener);
    }
}
