// Stand-in for KotlinPermissions' PermissionsActivity (io.vrinda.kotlinpermissions, not served
// here): an AppCompatActivity that asks for one runtime permission and reports the answer to a
// PermissionCallBack. Written in Java so subclasses may override onRequestPermissionsResult with
// either array variance.
package io.vrinda.kotlinpermissions;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 0x5E;

    private PermissionCallBack pendingCallBack;

    /**
     * An already granted permission is answered at once; otherwise the system asks the user.
     */
    public void requestPermissions(String permission, PermissionCallBack callBack) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callBack.permissionGranted();
            return;
        }
        pendingCallBack = callBack;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || pendingCallBack == null) return;
        PermissionCallBack callBack = pendingCallBack;
        pendingCallBack = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callBack.permissionGranted();
        } else {
            callBack.permissionDenied();
        }
    }
}
