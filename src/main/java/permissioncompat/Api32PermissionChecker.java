package permissioncompat;

import android.app.Activity;

/**
 * Whether to explain a permission before asking for it, from API 32 on.
 */
public class Api32PermissionChecker {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
