package pro.zensatro.cardif.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.utils.EventUtil;

/**
 * Event page (extra "id"). Entering makes the event current and opens the main screen, or returns
 * RESULT_OK to a caller that waits for a result. A promo code logs a guest in for the event, or
 * joins a logged-in user to it.
 */
public class EventActivity extends BaseActivity {
    /**
     * The running instance; MainActivity finishes it once it has started.
     */
    public static Activity runningInstance;

    private Event event;
    private EditText editTextPromo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runningInstance = this;
        event = Event.getEvent(getIntent().getIntExtra("id", 0));
        if (event == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(event.getName());

        ((TextView) findViewById(R.id.text_name)).setText(event.getName());
        ((TextView) findViewById(R.id.text_date)).setText(DateUtils.getStringDateEventForDates(event.getStartDate(), event.getEndDate()));
        ((TextView) findViewById(R.id.text_address)).setText(EventUtil.getAddressString(event));
        ImageView imageViewIcon = (ImageView) findViewById(R.id.image_icon);
        if (TextUtils.isEmpty(event.getIcon())) {
            imageViewIcon.setVisibility(View.GONE);
        } else {
            Picasso.with(this).load(event.getIcon()).into(imageViewIcon);
        }

        editTextPromo = (EditText) findViewById(R.id.edit_promo);
        // Guests may log in with a promo code; a user who is not yet a member of a private event
        // needs one to join it.
        if (checkAuth() && (event.isMyEvent() || !event.isPrivate())) {
            editTextPromo.setVisibility(View.GONE);
            findViewById(R.id.button_promo).setVisibility(View.GONE);
        }
        findViewById(R.id.button_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promo = editTextPromo.getText().toString().trim();
                if (promo.equals("")) {
                    showErrorMessage(getString(R.string.event_promo_empty));
                } else if (checkAuth()) {
                    enterEvent(promo);
                } else {
                    loginByPromo(promo);
                }
            }
        });
        findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEvent(null);
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_event;
    }

    @Override
    protected void onDestroy() {
        if (runningInstance == this) runningInstance = null;
        super.onDestroy();
    }

    /**
     * A logged-in user joins the event first unless already a member; guests just enter.
     */
    private void enterEvent(String promo) {
        if (!checkAuth() || (event.isMyEvent() && promo == null)) {
            openEvent();
            return;
        }
        if (!Utils.isOnlineApp(this)) return;
        UnfoHTTPClient.getInstance().addMyShedule(this, event.getId(), promo, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                openEvent();
            }

            @Override
            protected void onError(Exception ex) {
            }

            @Override
            protected void onJsonError(APIError error) {
                showErrorMessage(error);
            }
        });
    }

    /**
     * The promo call logs in for the current event, so the event is made current first.
     */
    private void loginByPromo(String promo) {
        if (!Utils.isOnlineApp(this)) return;
        UnfoUser.getInstance(this).setCurrentEvent(event.getId());
        UnfoHTTPClient.getInstance().getAuthenticationByPromo(this, promo, new OperationCallback<UserInfo>() {
            @Override
            protected void onCompleted(UserInfo result) {
                UnfoUser.getInstance(EventActivity.this).setId(result.getId());
                UnfoUser.getInstance(EventActivity.this).setEmail(result.getEmail());
                UnfoUser.getInstance(EventActivity.this).setSessionId(result.getSessionId());
                UnfoHTTPClient.getInstance().getProfile(EventActivity.this, new VoidOperationCallback() {
                    @Override
                    protected void onCompleted() {
                        openEvent();
                    }

                    @Override
                    protected void onError(Exception ex) {
                        openEvent();
                    }

                    @Override
                    protected void onJsonError(APIError error) {
                        showErrorMessage(error);
                    }
                });
            }

            @Override
            protected void onError(Exception ex) {
            }

            @Override
            protected void onJsonError(APIError error) {
                showErrorMessage(error);
            }
        });
    }

    /**
     * Places, halls and sections are stored under the current event, so the event's programme is
     * loaded again once it is current; any outcome goes on to the event.
     */
    private void openEvent() {
        UnfoUser.getInstance(this).setCurrentEvent(event.getId());
        if (!Utils.isOnlineAppNoMessage(this)) {
            showEvent();
            return;
        }
        UnfoHTTPClient.getInstance().getSpeeches(this, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                showEvent();
            }

            @Override
            protected void onError(Exception ex) {
                showEvent();
            }

            @Override
            protected void onJsonError(APIError error) {
                showEvent();
            }
        });
    }

    private void showEvent() {
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
            finish();
        } else {
            // MainActivity finishes this screen through runningInstance.
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    private boolean checkAuth() {
        return UnfoUser.getInstance(this).getId() > 0;
    }
}
