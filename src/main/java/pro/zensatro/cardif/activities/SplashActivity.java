/*
 * Picks the first screen after launch: the main screen or the event page of the app's branding
 * event. onCreate hides the branding image when no branding event id is set (0) and then runs
 * loadMultibrending. loadMultibrending fetches speeches once when the branding Event is not cached
 * locally, then routes on the user's current event and on checkAuth. The other loaders form a
 * chain: password login or a two-step social handshake, then profile, events, adverts and
 * speeches. Each link moves on to the next even when its request fails, and the chain ends in
 * startMainActivity. Every route to MainActivity copies the launching intent's extras and finishes
 * the splash.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A branding event id of 0 means none is configured, so the branding image is removed from
        // the layout.
        int brendingEventId = zensaTroApp.getInstance().getBrendingEventId();
        ImageView brendingSplash = (ImageView) findViewById(R.id.image_brending);
        if (brendingEventId == 0) {
            brendingSplash.setVisibility(View.GONE);
        }
        // This is the only loader started from onCreate, and it chooses the next screen itself.
        loadMultibrending();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_splash;
    }

    /**
     * Routes like loadMultibrending but refreshes speeches before deciding. Offline, it decides
     * from the stored current event alone.
     */
    private void loadBrending() {

        final int eventId = zensaTroApp.getInstance().getBrendingEventId();
        final Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
        // Extras of the launching intent, such as the "event_id" read in startMainActivity, are
        // passed on so MainActivity receives them too.
        if (getIntent() != null && getIntent().getExtras() != null)
            mainActivityIntent.putExtras(getIntent().getExtras());
        if (!Utils.isOnlineApp(this)) {
            // A current event above 0 means the user already has an event selected. With 0, the
            // branding event's page opens instead.
            if (UnfoUser.getInstance(SplashActivity.this).getCurrentEvent() > 0) {
                startActivity(mainActivityIntent);
                finish();
            } else {
                //Если пользователь не авторизован, то показываем страницу события
                Intent intent = new Intent(SplashActivity.this, EventActivity.class);
                intent.putExtra("id", eventId);
                startActivity(intent);
                finish();
            }
        }

        UnfoHTTPClient.getInstance().getSpeeches(SplashActivity.this, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                // After speeches load, a user with a current event goes to the main screen. A user
                // with no current event and no positive id goes to the event page.
                if (UnfoUser.getInstance(SplashActivity.this).getCurrentEvent() > 0) {
                    startActivity(mainActivityIntent);
                    finish();
                } else if (!checkAuth()) {
                    //Если пользователь не авторизован, то показываем страницу события
                    Intent intent = new Intent(SplashActivity.this, EventActivity.class);
                    intent.putExtra("id", eventId);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            protected void onError(Exception error) {
            }

            @Override
            protected void onJsonError(APIError error) {
            }
        });
    }

    /**
     * A password held in memory means a password login. An empty one means the account came from
     * social authentication, or the app restarted since (the password is not stored), so the
     * two-step handshake is used instead.
     */
    private void checkUserStatus() {
        // Only an entered user goes through login. Anyone else goes straight to loading events.
        if (UnfoUser.getInstance(this).isEntered()) {
            if (!UnfoUser.getInstance(this).getPassword().equals("")) {
                loginUser(UnfoUser.getInstance(this).getEmail(), UnfoUser.getInstance(this).getPassword());
            } else {
                // A null secret makes getAuthenticationSoc run the first step of its handshake.
                getAuthenticationSoc(UnfoUser.getInstance(this).getEmail(), null);
            }
        } else {
            loadEvents();
        }
    }

    /**
     * Once the speeches request has stored the branding event, this method runs again and picks
     * the next screen. A failed request, or one after which no branding event is known (none is
     * configured), goes on to the main screen, as the other loaders do.
     */
    private void loadMultibrending() {

        // Event.getEvent returns null here when the branding event is not cached. For example, on
        // a first launch with an empty cache, speeches are fetched and this method then runs a
        // second time.
        final int eventId = zensaTroApp.getInstance().getBrendingEventId();
        Event event = Event.getEvent(eventId);
        //Если еще не получали события - получаем
        if (event == null) {
            UnfoHTTPClient.getInstance().getSpeeches(SplashActivity.this, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    // If the event is found after the fetch, the recursive call takes the else
                    // branch, so the method recurses at most once per launch.
                    if (Event.getEvent(eventId) != null)
                        loadMultibrending();
                    else
                        startMainActivity();
                }

                @Override
                protected void onError(Exception error) {
                    startMainActivity();
                }

                @Override
                protected void onJsonError(APIError error) {
                    startMainActivity();
                }
            });
        } else {
            final Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
            if (getIntent() != null && getIntent().getExtras() != null)
                mainActivityIntent.putExtras(getIntent().getExtras());
            // Both conditions are required. For example, a current event of 5 with a user id of 0
            // still opens EventActivity for the branding event.
            if (UnfoUser.getInstance(SplashActivity.this).getCurrentEvent() > 0 && checkAuth()) {
                startActivity(mainActivityIntent);
                finish();
            } else {
                //Если пользователь не авторизован, то показываем страницу события
                Intent intent = new Intent(SplashActivity.this, EventActivity.class);
                intent.putExtra("id", eventId);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Login, social authentication and profile callbacks all reach the events loader through this
     * method.
     */
    private void checkEventStatus() {
        loadEvents();
    }

    private void loadEvents() {
        // When offline, all fetches are skipped and the main screen opens directly.
        if (!Utils.isOnlineApp(this)) {
            startMainActivity();
        } else {
            UnfoHTTPClient.getInstance().getEvents(SplashActivity.this, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    // With no current event selected, the adverts and speeches fetches are
                    // skipped.
                    if (UnfoUser.getInstance(SplashActivity.this).getCurrentEvent() == 0) {
                        startMainActivity();
                    } else {
                        loadAdverts();
                    }

                }

                @Override
                protected void onError(Exception error) {
                    // A failed request follows the same rule as a successful one, so the splash
                    // still moves on.
                    if (UnfoUser.getInstance(SplashActivity.this).getCurrentEvent() == 0) {
                        startMainActivity();
                    } else {
                        loadAdverts();
                    }
                }

                @Override
                protected void onJsonError(APIError error) {
                    if (UnfoUser.getInstance(SplashActivity.this).getCurrentEvent() != 0) {
                        startMainActivity();
                    } else {
                        loadAdverts();
                    }
                }
            });
        }
    }

    /**
     * Last link of the chain: the main screen opens whatever the outcome of the request.
     */
    private void loadSpeeches() {
        if (!Utils.isOnlineApp(this)) {
            startMainActivity();
        } else {
            UnfoHTTPClient.getInstance().getSpeeches(SplashActivity.this, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    startMainActivity();
                }

                @Override
                protected void onError(Exception error) {
                    startMainActivity();
                }

                @Override
                protected void onJsonError(APIError error) {
                    startMainActivity();
                }
            });
        }
    }

    /**
     * The outcome of the adverts request is ignored, and speeches are always loaded next.
     */
    private void loadAdverts() {
        if (!Utils.isOnlineApp(this)) {
            startMainActivity();
        } else {
            UnfoHTTPClient.getInstance().getAdverts(SplashActivity.this, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    loadSpeeches();
                }

                @Override
                protected void onError(Exception error) {
                    loadSpeeches();
                }

                @Override
                protected void onJsonError(APIError error) {
                    loadSpeeches();
                }
            });
        }

    }

    private void loginUser(String email, String pass) {
        if (!Utils.isOnlineApp(this))
            startMainActivity();
        UnfoHTTPClient.getInstance().loginUser(this, email, pass, new OperationCallback<UserInfo>() {
            @Override
            protected void onCompleted(UserInfo result) {
                // The new session id is stored on UnfoUser before getProfile is called.
                UnfoUser.getInstance(SplashActivity.this).setSessionId(result.getSessionId());
                getProfile();
            }

            @Override
            protected void onError(Exception error) {
                // A network failure keeps the stored credentials and continues with events.
                checkEventStatus();
            }

            @Override
            protected void onJsonError(APIError error) {
                showErrorMessage(error);
                // A JSON error signs the user out. Events are loaded afterwards only when no
                // branding event is configured.
                UnfoUser.getInstance(SplashActivity.this).exitUser();
                if(zensaTroApp.getInstance().getBrendingEventId() == 0)
                    loadEvents();
            }
        });
    }

    /**
     * Two-step handshake. The first call, with a null secret, returns a session id. The second
     * call sends a secret derived from the email and that session id, and its result supplies the
     * id and session id that are stored.
     */
    private void getAuthenticationSoc(final String email, final String secret) {
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().getAuthenticationSoc(this, email, secret, new OperationCallback<UserInfo>() {
                @Override
                protected void onCompleted(UserInfo result) {
                    if (secret == null) {
                        // The secret is getHashMD5 of the email, a fixed infix and the first
                        // call's session id, with a fixed suffix appended. Because it is non-null,
                        // the nested call's success takes the else branch.
                        getAuthenticationSoc(email, getHashMD5(email + "81" + result.getSessionId()) + "29");
                    } else {
                        UnfoUser.getInstance(SplashActivity.this).setId(result.getId());
                        UnfoUser.getInstance(SplashActivity.this).setSessionId(result.getSessionId());
                        getProfile();
                    }
                }

                @Override
                protected void onError(Exception error) {
                    checkEventStatus();
                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                    UnfoUser.getInstance(SplashActivity.this).exitUser();
                    // As in loginUser, the user is signed out and events are loaded only when no
                    // branding event is set.
                    if(zensaTroApp.getInstance().getBrendingEventId() == 0)
                        loadEvents();
                }
            });
        }
    }


    /**
     * Every outcome of the profile request continues to checkEventStatus.
     */
    private void getProfile() {
        if (!Utils.isOnlineApp(this))
            startMainActivity();
        UnfoHTTPClient.getInstance().getProfile(this, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                checkEventStatus();
            }

            @Override
            protected void onError(Exception error) {
                checkEventStatus();
            }

            @Override
            protected void onJsonError(APIError error) {
                checkEventStatus();
            }
        });
    }

    private void startMainActivity() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when "event_id" is absent.
            int eventId = bundle.getInt("event_id");
            // Without branding, the passed event becomes current only if it is cached locally and
            // isMyEvent is true.
            if (zensaTroApp.getInstance().getBrendingEventId() == 0) {
                Event event = Event.getEvent(eventId);
                if (event != null && event.isMyEvent()) {
                    UnfoUser.getInstance(this).setCurrentEvent(eventId);
                }
            }
        }
        Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null)
            mainActivityIntent.putExtras(getIntent().getExtras());
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * The empty body ignores Back, so the splash is left only through the navigation its loaders
     * start.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * A positive user id counts as authorized. An id of 0 or below does not.
     */
    private boolean checkAuth() {
        if (UnfoUser.getInstance(this).getId() > 0) {
            return true;
        }
        return false;
    }

}
