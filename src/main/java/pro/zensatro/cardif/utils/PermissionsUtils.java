/*
 * Reports whether READ_PHONE_STATE is currently granted for the given context; it checks only and
 * never requests.
 */
package pro.zensatro.cardif.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtils {


    public static boolean checkPhoneStatePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }


}
