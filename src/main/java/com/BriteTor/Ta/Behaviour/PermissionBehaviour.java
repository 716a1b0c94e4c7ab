/*
 * Checks and requests the runtime permissions the app needs, and passes the platform's answer on
 * to a listener. checkPermissions covers camera, microphone, an image-storage permission, a
 * Bluetooth permission and, on Android 13 and later, notifications, all under one request code.
 * checkNotificationPermission asks for notifications alone under a second code. The activity hands
 * its onRequestPermissionsResult arguments to the static method of that name, which picks the
 * listener callbacks by request code. The storage and Bluetooth names are chosen by API level the
 * same way in the check and in the result handling, so the two must change together.
 */
package com.BriteTor.Ta.Behaviour;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionBehaviour {
    /**
     * Request codes that tie a result back to its request: 200 for checkPermissions and 201 for
     * checkNotificationPermission.
     */
    private static final int PERMISSIONS_REQUEST_ALL = 200;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 201;

    /**
     * Linear, case-insensitive search of the requested names. Returns the first matching position,
     * or -1 when the name was not in the request.
     */
    private static int indexOf(@NonNull final String[] intent, @NonNull final String permission)
    {
        for (int its=0; its < intent.length; its++)
            if (intent[its].equalsIgnoreCase(permission))
                return its;
        return -1;
    }

    /**
     * Returns true only when every permission for this API level is already granted. If any one is
     * missing, it requests the whole set at once, granted ones included, and returns false. The
     * outcome then arrives later through onRequestPermissionsResult with PERMISSIONS_REQUEST_ALL.
     */
    public static boolean checkPermissions(@NonNull final Activity baseActivity)
    {
        final String[] permissions;
        String permissionBluetooth = Manifest.permission.BLUETOOTH;
        boolean requiredBTPermission = false;
        // Up to Android 11 (API 30) the legacy BLUETOOTH permission is checked. From Android 12
        // the runtime BLUETOOTH_CONNECT permission takes its place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            final int permissionCheckBT = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.BLUETOOTH);
            permissionBluetooth = Manifest.permission.BLUETOOTH;
            requiredBTPermission = (permissionCheckBT != PackageManager.PERMISSION_GRANTED);
        } else {
            final int permissionCheckBT = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.BLUETOOTH_CONNECT);
            permissionBluetooth = Manifest.permission.BLUETOOTH_CONNECT;
            requiredBTPermission = (permissionCheckBT != PackageManager.PERMISSION_GRANTED);
        }

        String permissionStorage;
        boolean requiredStoragePermission;
        // From Android 13 (API 33) image access uses READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int permissionCheckRW = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.READ_MEDIA_IMAGES);
            permissionStorage = Manifest.permission.READ_MEDIA_IMAGES;
            requiredStoragePermission = (permissionCheckRW != PackageManager.PERMISSION_GRANTED);
        } else {
            final int permissionCheckRW = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
            requiredStoragePermission = (permissionCheckRW != PackageManager.PERMISSION_GRANTED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int permissionCheckNT = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.POST_NOTIFICATIONS);
            boolean requiredNTPermission = (permissionCheckNT != PackageManager.PERMISSION_GRANTED);

            final String permissionCamera = Manifest.permission.CAMERA;
            final boolean requiredCameraPermission = (ContextCompat.checkSelfPermission(baseActivity, permissionCamera) != PackageManager.PERMISSION_GRANTED);
            final String permissionRecord = Manifest.permission.RECORD_AUDIO;
            final boolean requiredRecordPermission = (ContextCompat.checkSelfPermission(baseActivity, permissionRecord) != PackageManager.PERMISSION_GRANTED);

            if (requiredCameraPermission || requiredRecordPermission || requiredStoragePermission || requiredBTPermission || requiredNTPermission) {
                // The order of this array is not relied on, because the result handler looks each
                // permission up by name.
                permissions = new String[] { permissionCamera, permissionRecord, permissionStorage, permissionBluetooth, Manifest.permission.POST_NOTIFICATIONS };
                ActivityCompat.requestPermissions(baseActivity, permissions, PERMISSIONS_REQUEST_ALL);
                return false;
            }
        } else {
            final String permissionCamera = Manifest.permission.CAMERA;
            final boolean requiredCameraPermission = (ContextCompat.checkSelfPermission(baseActivity, permissionCamera) != PackageManager.PERMISSION_GRANTED);
            final String permissionRecord = Manifest.permission.RECORD_AUDIO;
            final boolean requiredRecordPermission = (ContextCompat.checkSelfPermission(baseActivity, permissionRecord) != PackageManager.PERMISSION_GRANTED);

            if (requiredCameraPermission || requiredRecordPermission || requiredStoragePermission || requiredBTPermission) {
                permissions = new String[] { permissionCamera, permissionRecord, permissionStorage, permissionBluetooth };
                ActivityCompat.requestPermissions(baseActivity, permissions, PERMISSIONS_REQUEST_ALL);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when notifications need no runtime grant (below Android 13) or are already
     * granted. Otherwise it starts a request and returns false, and the answer is reported through
     * onCheckDone.
     */
    public static boolean checkNotificationPermission(@NonNull final Activity baseActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int permissionCheckNT = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.POST_NOTIFICATIONS);
            boolean requiredNTPermission = (permissionCheckNT != PackageManager.PERMISSION_GRANTED);
            if (requiredNTPermission) {
                final String[] permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
                ActivityCompat.requestPermissions(baseActivity, permissions, PERMISSIONS_REQUEST_NOTIFICATION);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static void onRequestPermissionsResult(@Nullable final Activity baseActivity,
                                                  final int requestCode,
                                                  @NonNull final String[] permissions,
                                                  @NonNull final int[] grantResults,
                                                  @Nullable final OnRequestPermissionsResultListener listener
    )
    {
        // Nothing is reported unless both a listener and an activity are present.
        if (listener == null || baseActivity == null)
            return;

        final int indexCamera, indexRecord, indexStorage, indexBluetooth;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL: {
                // The platform can deliver empty arrays when a request is interrupted, and no
                // callback fires in that case.
                if (permissions.length == 0 || grantResults.length == 0)
                    break;
                indexCamera = indexOf(permissions, Manifest.permission.CAMERA);
                indexRecord = indexOf(permissions, Manifest.permission.RECORD_AUDIO);
                // Uses the same API-level choices as checkPermissions, so the names looked up
                // match the ones that were requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    indexStorage = indexOf(permissions, Manifest.permission.READ_MEDIA_IMAGES);
                else
                    indexStorage = indexOf(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
                    indexBluetooth = indexOf(permissions, Manifest.permission.BLUETOOTH);
                else
                    indexBluetooth = indexOf(permissions, Manifest.permission.BLUETOOTH_CONNECT);

                // Each callback receives the PackageManager grant result found at its permission's
                // position. The notification result of a PERMISSIONS_REQUEST_ALL request is not
                // passed on, and onCheckDone is not called for this code.
                listener.onMediaGranted(grantResults[indexCamera], grantResults[indexRecord]);
                listener.onStorageGranted(grantResults[indexStorage]);
                listener.onBluetoothGranted(grantResults[indexBluetooth]);
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                listener.onCheckDone();
                break;
            }
            // Any other request code also ends in onCheckDone.
            default: {
                listener.onCheckDone();
            }
        }
    }

    /**
     * Every callback has an empty body, so a listener overrides only the results it cares about.
     */
    public static abstract class OnRequestPermissionsResultListener {
        public void onMediaGranted(final int cameraResult, final int recordResult) {}
        public void onStorageGranted(final int storageResult) {}
        public void onBluetoothGranted(final int btResult) {}
        public void onCheckDone() {}
    }
}
