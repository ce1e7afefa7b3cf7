/*
 * Requests a password-reset code for an email address, prefilled from the EXTRA_EMAIL extra when
 * the caller supplies one. The address is format-checked and sent to the server, and once the
 * server accepts it, ResetPasswordConfirmActivity is opened for a result. Only a RESULT_OK from
 * that screen closes this one, again with RESULT_OK, so backing out of the confirm step returns to
 * the email form.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class ResetPasswordActivity extends BaseActivity {
    private TextView editTextEmail;
    private Button buttonSendEmail;
    /**
     * Intent extra key callers use to pass the address; without it getStringExtra yields null and
     * the field starts empty.
     */
    public static final String EXTRA_EMAIL = "email";
    /**
     * Request code matched in onActivityResult to recognise the confirm screen's reply.
     */
    private static final int REQUEST_RESET_CONFIRM = 640;
    
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        initListeners();
        // Runs after initUI, since it writes into the field that initUI looks up.
        restoreEmailFromIntent(getIntent());
    }

    private void restoreEmailFromIntent(Intent intent) {
        String email = intent.getStringExtra(ResetPasswordActivity.EXTRA_EMAIL);
        editTextEmail.setText(email);
    }

    private void initUI() {
        editTextEmail = (TextView) findViewById(R.id.reset_password_edit_email);
        buttonSendEmail = (Button) findViewById(R.id.reset_password_send_mail);
        getSupportActionBar().setTitle(getString(R.string.reset_password_title));
    }

    private void initListeners() {
        buttonSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
    }

    /**
     * The online check comes first, so when offline, nothing is read or validated. An invalid
     * address shows a message and sends nothing.
     */
    private void requestCode() {
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        String email = editTextEmail.getText().toString();
        if (!Utils.isValidEmail(email)) {
            showErrorMessage(getString(R.string.dialog_email_valid_error));
        } else {
            UnfoHTTPClient.getInstance().resetPass(this, email, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    showResetPasswordConfirmActivity();
                }

                @Override
                protected void onError(Exception ex) {

                }

                @Override
                protected void onJsonError(APIError apiError) {
                    // Server-side rejections are shown to the user and the form stays open for a
                    // corrected address.
                    showErrorMessage(apiError);
                }
            });
        }
    }

    private void showResetPasswordConfirmActivity() {
        Intent i = new Intent(this, ResetPasswordConfirmActivity.class);
        startActivityForResult(i, REQUEST_RESET_CONFIRM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: a cancelled confirm step must keep this screen open so the user
        // can request another code.
        if (requestCode == REQUEST_RESET_CONFIRM && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
