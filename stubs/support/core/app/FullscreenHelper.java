// Stand-in for the support library's fullscreen switch: sets or clears FLAG_FULLSCREEN on the activity's window.
package support.core.app;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class FullscreenHelper {

    public static void setFullscreen(Context context, boolean enable) {
        Window window = ((Activity) context).getWindow();
        if (enable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
