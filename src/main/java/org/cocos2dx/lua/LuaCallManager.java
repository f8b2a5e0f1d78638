/*
 * Maps a type number from Lua to an Android permission and reports whether it is granted. When it
 * is not, it requests the permission on the UI thread and returns at once; the answer then comes
 * to the activity's permission-result callback with the type as the request code.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

/**
 * Permission requests asked for by Lua, by type number.
 */
public class LuaCallManager {
    private static final String TAG = "LuaCallManager";
    /**
     * The only type handled; any other number returns 0.
     */
    static final int PERMISSION_READ_MEDIA_IMAGES = 3;

    /**
     * Returns 1 when the permission of this type is granted; otherwise asks for it, with the type
     * as request code, and returns 0.
     */
    public static int requirePermission(final int type) {
        final String permission;
        if (type == PERMISSION_READ_MEDIA_IMAGES) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            Log.d(TAG, "requirePermission, unknown type=" + type);
            return 0;
        }
        final Activity activity = IdTexasActivity.getContext();
        // Checked on the calling thread, so a granted permission returns 1 without a thread hop.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(new String[]{permission}, type);
            }
        });
        // 0 means both "unknown type" and "request sent", so Lua cannot tell these apart from the
        // return value.
        return 0;
    }
}
