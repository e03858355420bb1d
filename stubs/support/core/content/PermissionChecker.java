// Stand-in for the support library's permission check: asks the framework.
package support.core.content;

import android.content.Context;
import android.os.Process;

public class PermissionChecker {

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
