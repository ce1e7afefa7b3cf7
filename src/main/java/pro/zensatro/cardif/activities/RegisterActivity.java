/*
 * Registers a new account with the name, email and password typed into the form, checking only the
 * email format before sending. The steps run as a chain of callbacks: registration stores the
 * returned id and session, together with the typed name and password, in the UnfoUser singleton
 * and then requests the profile. When the app-wide event id is zero, the chain also loads events,
 * and the screen finishes with RESULT_OK at the end of the chain. A login link opens LoginActivity
 * for a result and forwards its result code unchanged. A second link opens the policy screen with
 * no result expected.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class RegisterActivity extends BaseActivity {
    private Button buttonRegister;
    private TextView textViewLogin;
    private TextView textViewMore;
    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextPass;
    private ImageView imageViewLogo;
    private final int REQUEST_ULOGIN = 1;
    /**
     * Request code for LoginActivity; onActivityResult reacts only to this value.
     */
    private final int REQUEST_LOGIN = 11;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.event_caption_registration));
        // 12 dp is converted to pixels for the current screen density, so on a density of 2.0 the
        // fields get 24 px of padding on each side, and on 1.5 they get 18 px (the cast truncates
        // any fraction).
        int paddingDp = 12;
        int paddingPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().getDisplayMetrics());
        imageViewLogo = (ImageView) findViewById(R.id.image_register_logo);
        editTextName = (EditText) findViewById(R.id.edit_text_name);
        editTextName.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        editTextEmail = (EditText) findViewById(R.id.edit_text_email);
        editTextEmail.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        editTextPass = (EditText) findViewById(R.id.edit_text_pass);
        editTextPass.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        buttonRegister = (Button) findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = editTextName.getText().toString();
                String email = editTextEmail.getText().toString();
                String pass = editTextPass.getText().toString();
                // Only the email is validated here, so an empty name or password is sent to the
                // server as typed.
                if (!Utils.isValidEmail(email)){
                    showErrorMessage(getString(R.string.dialog_email_valid_error));
                } else {
                    registerUser(name, email, pass);
                }
            }
        });
        textViewLogin = (TextView) findViewById(R.id.text_button_login);
        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        });
        textViewMore = (TextView) findViewById(R.id.text_more);
        textViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, PolicyPDNActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes every title change, including the one in onCreate, to the support action bar, so
        // an action bar must already be set up by the time onCreate calls setTitle.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_register;
    }

    private void registerUser(final String name, final String email, final String pass) {
        // When offline, no request is sent and the form stays open for another attempt.
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        // Kept in a local so the anonymous callback can hand the activity to UnfoUser.getInstance;
        // inside the callback, this refers to the callback.
        final RegisterActivity context = this;
        UnfoHTTPClient.getInstance().registerUser(this, name, email, pass, new OperationCallback<UserInfo>() {
            @Override
            protected void onError(Exception ex) {
                showErrorMessage(getString(R.string.utils_network_error));
            }

            @Override
            protected void onJsonError(APIError apiError) {
                showErrorMessage(apiError);
            }

            @Override
            protected void onCompleted(UserInfo result) {
                // The id and session come from the server reply, while the name and password come
                // from the form. All four are stored before getProfile runs, so they are in place
                // before the next request is issued.
                UnfoUser.getInstance(context).setId(result.getId());
                UnfoUser.getInstance(context).setName(name);
                UnfoUser.getInstance(context).setPassword(pass);
                UnfoUser.getInstance(context).setSessionId(result.getSessionId());
                getProfile();
            }
        });
    }

    /**
     * Both a network failure and success continue the same way, so registration is still completed
     * if the profile cannot be fetched. Only a JSON error stops the chain, showing a message and
     * leaving the screen open.
     */
    private void getProfile(){
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        UnfoHTTPClient.getInstance().getProfile(this, new VoidOperationCallback() {
            @Override
            protected void onError(Exception ex) {
                // A zero event id sends the flow through loadEvents first; any other value
                // finishes at once with RESULT_OK.
                if (zensaTroApp.getInstance().getBrendingEventId() == 0){
                    loadEvents();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            protected void onJsonError(APIError apiError) {
                showErrorMessage(apiError);
            }

            @Override
            protected void onCompleted() {
                if (zensaTroApp.getInstance().getBrendingEventId() == 0){
                    loadEvents();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Every server outcome finishes the screen with RESULT_OK, because the account already exists
     * at this point. Only the offline check leaves the screen open.
     */
    private void loadEvents() {
        if (!Utils.isOnlineApp(this)) {
            return;
        }
        UnfoHTTPClient.getInstance().getEvents(this, new VoidOperationCallback() {
            @Override
            protected void onError(Exception ex) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onJsonError(APIError apiError) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onCompleted() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever LoginActivity returns, including RESULT_CANCELED, is passed straight to this
        // screen's caller and this screen closes. Results for other request codes are ignored.
        if (requestCode == REQUEST_LOGIN){
            setResult(resultCode);
            finish();
        }
    }
}
