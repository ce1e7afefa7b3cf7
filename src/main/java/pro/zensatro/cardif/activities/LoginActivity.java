/*
 * Signs a user in and then runs a fixed chain, each step started from the previous step's
 * callback: store the credentials, fetch the profile, fetch the events unless a branding event id
 * is set, and finish with RESULT_OK. A successful password reset rejoins the chain at the profile
 * step. Offline checks at the first two steps show a toast and stop the chain, leaving the screen
 * open.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

/**
 * Login with e-mail and password. On success it stores the user, loads the profile (and, without a
 * branding event, the events) and finishes with RESULT_OK. A successful password reset logs in too.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Lets onActivityResult tell the reset screen's result apart from any other.
     */
    private static final int REQUEST_RESET_PASSWORD = 13;

    private EditText editTextEmail;
    private EditText editTextPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.login_title));
        editTextEmail = (EditText) findViewById(R.id.edit_text_email);
        editTextPass = (EditText) findViewById(R.id.edit_text_pass);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed; the password is sent exactly as typed, spaces
                // included.
                String email = editTextEmail.getText().toString().trim();
                if (!Utils.isValidEmail(email)) {
                    showErrorMessage(getString(R.string.dialog_email_valid_error));
                } else {
                    loginUser(email, editTextPass.getText().toString());
                }
            }
        });
        findViewById(R.id.text_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                // Pre-fills the reset screen with whatever is typed, even text that fails the
                // e-mail check.
                intent.putExtra(ResetPasswordActivity.EXTRA_EMAIL, editTextEmail.getText().toString().trim());
                startActivityForResult(intent, REQUEST_RESET_PASSWORD);
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    private void loginUser(final String email, final String pass) {
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        UnfoHTTPClient.getInstance().loginUser(this, email, pass, new OperationCallback<UserInfo>() {
            @Override
            protected void onCompleted(UserInfo result) {
                // Stored before the profile call, so the user counts as logged in (EventActivity
                // checks id > 0) even if the later steps fail.
                UnfoUser.getInstance(LoginActivity.this).setId(result.getId());
                UnfoUser.getInstance(LoginActivity.this).setEmail(email);
                UnfoUser.getInstance(LoginActivity.this).setPassword(pass);
                UnfoUser.getInstance(LoginActivity.this).setSessionId(result.getSessionId());
                getProfile();
            }

            // A transport failure ends the chain here, with nothing stored and no result set.
            @Override
            protected void onError(Exception ex) {
            }

            @Override
            protected void onJsonError(APIError apiError) {
                showErrorMessage(apiError);
            }
        });
    }

    /**
     * The user is signed in by now, so every outcome but an API error ends with RESULT_OK.
     */
    private void getProfile() {
        // Reached after credentials are stored, so going offline here leaves a signed-in user on
        // this screen with no result.
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        UnfoHTTPClient.getInstance().getProfile(this, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                loadEvents();
            }

            @Override
            protected void onError(Exception ex) {
                loadEvents();
            }

            @Override
            protected void onJsonError(APIError apiError) {
                // An API error stops the chain and keeps the screen open, though the user is
                // already stored.
                showErrorMessage(apiError);
            }
        });
    }

    private void loadEvents() {
        // A non-zero branding event id skips the events download and finishes at once.
        if (zensaTroApp.getInstance().getBrendingEventId() != 0) {
            finishLoggedIn();
            return;
        }
        // Every outcome of the events call finishes, so a failed list never blocks the login.
        UnfoHTTPClient.getInstance().getEvents(this, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                finishLoggedIn();
            }

            @Override
            protected void onError(Exception ex) {
                finishLoggedIn();
            }

            @Override
            protected void onJsonError(APIError apiError) {
                finishLoggedIn();
            }
        });
    }

    private void finishLoggedIn() {
        // LoginDialogActivity passes this on to its own caller.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ResetPasswordConfirmActivity has stored the user's id, e-mail, password and session.
        if (requestCode == REQUEST_RESET_PASSWORD && resultCode == RESULT_OK) {
            // The reset flow already signed the user in, so the e-mail and password step is
            // skipped.
            getProfile();
        }
    }
}
