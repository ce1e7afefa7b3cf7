/*
 * Shows an alert dialog with old and new password fields and sends both to
 * UnfoHTTPClient.changePassword when a network connection exists. The host activity is captured in
 * onCreateDialog and then used by isOnline, by the request and by every callback, so it must be a
 * BaseActivity. On success the new password is stored in UnfoUser, a toast appears and the dialog
 * is dismissed. An API error is passed to the activity, and any other failure shows a fixed
 * message.
 */
package pro.zensatro.cardif.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class ChangePasswordDialogFragment extends DialogFragment {

	private EditText editTextOldPassword;
	
	private EditText editTextNewPassword;
	
	/**
	 * Assigned only in onCreateDialog, and isOnline dereferences it, so calling isOnline before
	 * the dialog is built throws a NullPointerException.
	 */
	private BaseActivity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_change_password, null);
		builder.setView(view);
		
		editTextOldPassword = (EditText) view.findViewById(R.id.editTextOldPassword);
		editTextNewPassword = (EditText) view.findViewById(R.id.editTextNewPassword);

		builder.setTitle(R.string.dialog_change_password);
		builder.setPositiveButton(R.string.dialog_change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isOnline()) {
					// The field text is read when the button is pressed, so whatever the fields
					// hold at that moment is sent, empty or not.
					changePassword(editTextOldPassword.getText().toString(),
							editTextNewPassword.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChangePasswordDialogFragment.this.dismiss();
			}
		});
		
		return builder.create();
	}

	private void changePassword(final String oldPass, final String newPass) {

		if (!isOnline()) {
			return;
		}
		// The client takes the new password before the old one, which is the reverse of this
		// method's parameter order.
		UnfoHTTPClient.getInstance().changePassword(activity, newPass, oldPass,
				new VoidOperationCallback() {
			@Override
			protected void onCompleted() {
				UnfoUser.getInstance(activity).setPassword(newPass);
				
				Toast.makeText(activity, R.string.dialog_password_changed, Toast.LENGTH_LONG)
				.show();

				ChangePasswordDialogFragment.this.dismiss();
			}

			@Override
			protected void onJsonError(APIError error) {
				activity.showErrorMessage(error);
			}

			@Override
			protected void onError(Exception error) {
				// Every transport exception, whatever its type, maps to the same string resource.
				activity.showErrorMessage(activity.getString(R.string.profile_for_reset_pass));
			}
		});
	}

	public boolean isOnline() {
		// When offline this also shows a toast. The click path checks twice but stops at the first
		// false, so a click yields at most one toast.
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			return true;
		} else {
			Toast.makeText(activity, R.string.profile_for_edit_profile, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
}
