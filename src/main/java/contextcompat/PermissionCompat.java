package contextcompat;

import android.content.Context;
import android.os.Process;

/**
 * Whether this process holds a permission.
 */
public class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
