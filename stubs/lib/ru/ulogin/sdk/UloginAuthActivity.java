// Stand-in for the uLogin SDK (a sign-in service, not rebuilt): asks the user for the account's e-mail and profile address.
package ru.ulogin.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class UloginAuthActivity extends Activity {

    private static final String EXTRA_USERDATA = "com.ulogin.sdk.userdata";

    private EditText emailEdit;
    private EditText profileEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra("com.ulogin.sdk.providers");
        final String network = providers != null && !providers.isEmpty() ? providers.get(0) : "";
        setTitle(network);

        // Any way out but OK (Cancel, back) reports a cancel.
        HashMap<String, String> canceled = new HashMap<>();
        canceled.put("error", "canceled");
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_USERDATA, canceled));

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        emailEdit = new EditText(this);
        emailEdit.setHint("E-mail");
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailEdit);
        profileEdit = new EditText(this);
        profileEdit.setHint("Профиль (адрес)");
        profileEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(profileEdit);

        LinearLayout buttons = new LinearLayout(this);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> userdata = new HashMap<>();
                userdata.put("email", emailEdit.getText().toString().trim());
                userdata.put("profile", profileEdit.getText().toString().trim());
                userdata.put("network", network);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_USERDATA, userdata));
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Отмена");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(ok);
        buttons.addView(cancel);
        layout.addView(buttons);
        setContentView(layout);
    }
}
