/*
 * Shows an alert dialog with a single new-password field and sends it to
 * UnfoHTTPClient.changePassword with an empty old-password argument, but only when a network
 * connection exists. The host is captured in onCreateDialog as a MyProfileActivity and then used
 * by isOnline, by the request and by every callback. On success UnfoUser records both the password
 * and the flag that one is set, and the profile screen refreshes its change-password button before
 * the dialog is dismissed.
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
import pro.zensatro.cardif.activities.MyProfileActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class NewPasswordDialogFragment extends DialogFragment {

	private EditText editTextNewPassword;
	
	/**
	 * The cast in onCreateDialog means hosting this dialog in any other activity throws a
	 * ClassCastException there. Until that cast runs this is null, so isOnline must not be called
	 * earlier.
	 */
	private MyProfileActivity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (MyProfileActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_new_password, null);
		builder.setView(view);
		
		editTextNewPassword = (EditText) view.findViewById(R.id.editTextNewPassword);

		builder.setTitle(R.string.dialog_change_password);
		builder.setPositiveButton(R.string.dialog_change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isOnline()) {
					// The field text is read when the button is pressed, and isOnline is checked
					// again inside newPassword. A connection lost between the two checks still
					// yields only one toast.
					newPassword(editTextNewPassword.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NewPasswordDialogFragment.this.dismiss();
			}
		});
		
		return builder.create();
	}

	private void newPassword(final String pass) {

		if (!isOnline()) {
			return;
		}
		UnfoHTTPClient.getInstance().changePassword(activity, pass, "",
				new VoidOperationCallback() {
			@Override
			protected void onCompleted() {
				UnfoUser.getInstance(activity).setPassword(pass);
				// setPassIsSet(1) must precede updateButtonChangePass below, so that the activity
				// reads the updated flag when it redraws the button.
				UnfoUser.getInstance(activity).setPassIsSet(1);

				Toast.makeText(activity, R.string.dialog_password_changed, Toast.LENGTH_LONG)
				.show();

				activity.updateButtonChangePass();

				NewPasswordDialogFragment.this.dismiss();
			}

			@Override
			protected void onJsonError(APIError error) {
				activity.showErrorMessage(error);
			}

			@Override
			protected void onError(Exception error) {
				// Every transport exception maps to this one fixed string resource, regardless of
				// its type.
				activity.showErrorMessage(activity.getString(R.string.profile_for_reset_pass));
			}
		});
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			return true;
		} else {
			// Returning false also shows this toast, so callers need not report the offline state
			// themselves.
			Toast.makeText(activity, R.string.profile_for_edit_profile, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
}
