package pro.zensatro.cardif;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import pro.zensatro.cardif.utils.transformations.CircleTransform;

public final class Utils {

    private Utils() {
    }

    /**
     * Reports whether a network is connected, and tells the user when none is.
     */
    public static boolean isOnlineApp(Context context) {
        return isOnlineApp(context, true);
    }

    /**
     * Fragments call this from replies too, when they may be detached already, so the check uses
     * the application rather than the fragment's activity.
     */
    public static boolean isOnlineApp(Fragment fragment) {
        return isOnlineApp(zensaTroApp.getInstance(), true);
    }

    public static boolean isOnlineAppNoMessage(Context context) {
        return isOnlineApp(context, false);
    }

    /**
     * The offline toast is posted to the main thread, so services and workers may call this too.
     */
    public static boolean isOnlineApp(Context context, boolean showMessage) {
        final Context appContext = context.getApplicationContext();
        NetworkInfo networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        if (showMessage) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.utils_no_internet, Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String checkNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Opens the keyboard for the view that has the focus.
     */
    public static void showSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * A round copy of the bitmap; the given bitmap is recycled.
     */
    public static Bitmap getCircleBitmapForProfile(Bitmap bitmap) {
        return new CircleTransform().transform(bitmap);
    }
}
