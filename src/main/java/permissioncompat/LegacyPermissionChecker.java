package permissioncompat;

import android.app.Activity;

/**
 * Whether to explain a permission before asking for it, below API 31.
 */
public class LegacyPermissionChecker {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
