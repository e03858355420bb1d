// Stand-in for the support library's runtime permission request: asks the framework.
package support.core.app;

import android.app.Activity;

public class PermissionRequester {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
