package permissioncompat;

import android.app.Activity;

/**
 * Whether to explain a permission before asking for it, on API 31.
 */
public class Api31PermissionChecker {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
