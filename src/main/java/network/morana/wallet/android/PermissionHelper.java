/*
 * Answers two permission questions without a plugin: whether the app's own manifest requests a
 * permission, and whether all permissions in a list are currently granted. The manifest check
 * reads the package's requested permissions through PackageManager, using the PackageInfoFlags
 * overload on Tiramisu and newer and the int-flags overload before it.
 */
package network.morana.wallet.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * Plugin-free permission helpers used by [MoranaPlatformPlugin].
 */
public final class PermissionHelper {

    /**
     * Whether the APP itself declares [permission] in its manifest.
     */
    public static boolean declaresPermission(Context context, String permission) {
        String[] requested = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.getPackageInfo(
                            context.getPackageName(),
                            PackageManager.PackageInfoFlags.of(
                                    PackageManager.GET_PERMISSIONS))
                    : pm.getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_PERMISSIONS);
            if (info != null) requested = info.requestedPermissions;
        } catch (Exception ignored) {
            // Any failure while reading the package info counts as "not declared" rather than
            // propagating.
            return false;
        }
        // A package that requests no permissions can leave requestedPermissions null, which also
        // yields false.
        return requested != null && Arrays.asList(requested).contains(permission);
    }

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
