// Stand-in for the permissions library's XXPermissions (served by no registry): checks a permission for real.
package com.hjq.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/**
 * MANAGE_EXTERNAL_STORAGE asks Environment.isExternalStorageManager() from R on, earlier both
 * storage permissions; others go to checkSelfPermission.
 */
public final class XXPermissions {
    public static boolean isGranted(Context context, String permission) {
        if (!Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
