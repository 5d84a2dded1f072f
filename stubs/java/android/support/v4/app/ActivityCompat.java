// Stand-in for android.support.v4.app.ActivityCompat from the Android support library:
// permission requests go straight to the framework Activity.
package android.support.v4.app;

import android.app.Activity;
import android.support.annotation.NonNull;

public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * Below API 23 the framework method is absent; the library answers through the callback
     * instead.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
