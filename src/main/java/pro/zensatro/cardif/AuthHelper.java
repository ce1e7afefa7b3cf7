/*
 * Shows a dialog offering to register or cancel. Choosing the first item opens the registration
 * screen for a result under the caller's request code; the other item closes the dialog.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import pro.zensatro.cardif.activities.RegisterActivity;

public class AuthHelper {
    public static void showLoginDialog(final Context context, final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.event_register_brending));

        final String[] items = {context.getString(R.string.login_register_register),
                context.getString(R.string.dialog_cancel)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        ((Activity) context).startActivityForResult(new Intent(context, RegisterActivity.class), code);
                        break;
                    default:
                        dialog.cancel();
                }
            }
        });

        // With cancelling turned off, the back key can't dismiss the dialog, so the Cancel item at
        // index 1 is how to close it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
}
