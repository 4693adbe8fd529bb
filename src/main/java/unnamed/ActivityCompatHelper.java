/*
 * Static pass-throughs to the Activity permission methods and to a shared-element ready callback.
 */
package unnamed;

import android.app.Activity;
import android.app.SharedElementCallback;

public abstract class ActivityCompatHelper {
    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissionsCompat(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * callbackObj must be a SharedElementCallback.OnSharedElementsReadyListener; any other object
     * throws ClassCastException.
     */
    public static void notifySharedElementsReady(Object callbackObj) {
        ((SharedElementCallback.OnSharedElementsReadyListener) callbackObj).onSharedElementsReady();
    }
}
