/*
 * Offers login or registration, starting either screen for a result under one request code. Once
 * either succeeds, it passes RESULT_OK back to its own caller. If the guest backs out of either
 * screen, this dialog stays open for another choice.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pro.zensatro.cardif.R;

/**
 * Dialog that lets a guest choose between logging in and registering. It returns RESULT_OK once
 * either screen has signed the user in.
 */
public class LoginDialogActivity extends BaseActivity {
    /**
     * Shared by both buttons, because success on either screen means the same thing here.
     */
    private static final int REQUEST_AUTH = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.event_register_brending);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginDialogActivity.this, LoginActivity.class), REQUEST_AUTH);
            }
        });
        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginDialogActivity.this, RegisterActivity.class), REQUEST_AUTH);
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login_dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as back from the login screen, keeps the dialog open.
        if (requestCode == REQUEST_AUTH && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
