/*
 * Completes a password reset by sending the emailed code and a new password, typed twice, to the
 * server. The only local check is that both password entries match; the code itself is checked by
 * the server. A successful reply signs the user in: the returned id, email and session, plus the
 * new password, are written to the UnfoUser singleton, and the screen finishes with RESULT_OK.
 * ResetPasswordActivity uses that result to close as well. JSON errors are shown, and the screen
 * stays open for another try.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class ResetPasswordConfirmActivity extends BaseActivity {
    private EditText editTextCode;
    private EditText editTextNewPassword;
    private EditText editTextConfirm;
    private Button buttonSendConfirm;
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_reset_password_confirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        initListeners();
    }

    private void initUI() {
        editTextCode = (EditText) findViewById(R.id.reset_password_edit_code);
        editTextNewPassword = (EditText) findViewById(R.id.reset_password_edit_new_pass);
        editTextConfirm = (EditText) findViewById(R.id.reset_password_edit_new_pass_confirm);
        buttonSendConfirm = (Button) findViewById(R.id.reset_password_send_confirm);
        getSupportActionBar().setTitle(getString(R.string.reset_password_title));
    }

    private void initListeners() {
        buttonSendConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestChangePassword();
            }
        });
    }

    private void requestChangePassword() {
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        // Declared final because the success callback stores it as the user's password.
        final String p_new = editTextNewPassword.getText().toString();
        String pass_new_confirm = editTextConfirm.getText().toString();
        // The comparison is exact and case-sensitive; two empty fields count as matching and still
        // reach the server.
        if (!p_new.equals(pass_new_confirm)) {
            showErrorMessage(getString(R.string.reset_password_confirm_differs));
            return;
        }
        String code_from_email = editTextCode.getText().toString();
        UnfoHTTPClient.getInstance().getAuthenticationByCode(this, code_from_email, p_new, new OperationCallback<UserInfo>() {
            @Override
            protected void onCompleted(UserInfo result) {
                int userId = result.getId();
                // The email is taken from the reply because this screen never receives the address
                // typed on the previous step.
                String email = result.getEmail();
                String sessionId = result.getSessionId();
                UnfoUser.getInstance(ResetPasswordConfirmActivity.this).setId(userId);
                UnfoUser.getInstance(ResetPasswordConfirmActivity.this).setEmail(email);
                UnfoUser.getInstance(ResetPasswordConfirmActivity.this).setPassword(p_new);
                UnfoUser.getInstance(ResetPasswordConfirmActivity.this).setSessionId(sessionId);
                // RESULT_OK is what lets ResetPasswordActivity close itself in turn; any other
                // result would leave the user on the email form.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onError(Exception ex) {

            }

            @Override
            protected void onJsonError(APIError apiError) {
                showErrorMessage(apiError);
            }
        });
    }
}
