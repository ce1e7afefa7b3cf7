/*
 * Hosts the main screen: a navigation drawer whose menu positions are mapped by selectItem to
 * content fragments placed in main_content_frame, with the mapping depending on the branded event
 * id, the user's current event and login state. onCreate wires the drawer and tutorial overlays,
 * shows position 0, starts a repeating background refresh of events, speeches and maps, and opens
 * a chat or advert screen when launched from a push notification. Login-gated menu items save the
 * requested position and title, open LoginDialogActivity, and replay that selection from
 * onActivityResult once login succeeds. The refresh timer and the ChatManager polling are stopped
 * in onDestroy.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.adapters.ProgramListViewAdapter;
import pro.zensatro.cardif.fragments.main.AdvertsFragment;
import pro.zensatro.cardif.fragments.main.EventsFragment;
import pro.zensatro.cardif.fragments.main.ExhibitMapFragment;
import pro.zensatro.cardif.fragments.main.MapsFragment;
import pro.zensatro.cardif.fragments.main.MyEventsFragment;
import pro.zensatro.cardif.fragments.main.MyProgramFragment;
import pro.zensatro.cardif.fragments.main.OrganizersFragment;
import pro.zensatro.cardif.fragments.main.PartnersFragment;
import pro.zensatro.cardif.fragments.main.ProgramFragment;
import pro.zensatro.cardif.fragments.main.ReferencesFragment;
import pro.zensatro.cardif.fragments.main.SurveyFragment;
import pro.zensatro.cardif.managers.ChatManager;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.Map;
import pro.zensatro.cardif.models.Tutors;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.notifications.InstanceIdHelper;
import pro.zensatro.cardif.zensaTroApp;

public class MainActivity extends BaseActivity {

    /**
     * Request code for the login dialog started by showLoginDialog; onActivityResult uses it to
     * tell a gated menu login apart from other results.
     */
    private static final int REQUEST_LOGIN_OR_REGISTER = 41;
    /**
     * Refresh period in minutes; startUpdate turns it into 10 * 1000 * 60 = 600000 ms.
     */
    private static final int UPDATE_PERIOD_MIN = 10;

    /**
     * Set by the first back press and cleared 2000 ms later, so a second press inside that window
     * exits the app.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Menu position and title the user asked for before being sent to log in; onActivityResult
     * passes them back to selectItem after a successful login.
     */
    private int requestFragmentId;
    private String requestFragmentTitle;

    private View viewTutorEvents, viewTutorSpeeches;

    /**
     * Static, so it is shared by every MainActivity instance; stopUpdate clears all its pending
     * callbacks, not only this instance's runnable.
     */
    private static Handler timerHandler = new Handler();
    /**
     * Refresh cycle: reloads events and speeches, reschedules itself through startUpdate so it
     * repeats every period, then prefetches maps.
     */
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            loadEvents();
            loadSpeeches();
        	startUpdate();
            loadMaps();
        }
    };
    private CharSequence title;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //finish EventActivity
        if (EventActivity.runningInstance != null) {
            EventActivity.runningInstance.finish();
        }
        tracker = zensaTroApp.getInstance().getDefaultTracker();

        updateAndroidPushToken();
        // Tutor views and the drawer must exist before selectItem(0, ...) runs, because that call
        // may show viewTutorEvents and always calls drawerLayout.closeDrawers().
        initTutors();
        initNavigationDrawer();
        
        setTitle(getString(R.string.menu_events));
        selectItem(0, getString(R.string.menu_events));
        
        // The first timed refresh fires one period after launch; maps are also loaded right away.
        startUpdate();
        loadMaps();

        Bundle extras = getIntent().getExtras();

        // Launch from a push notification: "chat" opens the chat room with that chatmate and marks
        // their messages read, "advert" opens the advert by id; any other push_type is ignored.
        if(extras != null) {
            String push_type = extras.getString("push_type", null);

            if(push_type != null) {

                if(push_type.equals("chat")) {
                    int chatmate = extras.getInt("chatmate");
                    Intent intent = new Intent(this, ChatRoomActivity.class);
                    intent.putExtra("chatmateId", chatmate);
                    startActivity(intent);
                    Chat.readAll(this, chatmate);
                } else  if(push_type.equals("advert")) {
                    int advert_id = extras.getInt("advert_id");
                    Intent intent = new Intent(this, AdvertActivity.class);
                    intent.putExtra("id", advert_id);
                    startActivity(intent);
                }

            }
        }
    }
    
    private void updateAndroidPushToken() {
        InstanceIdHelper mGcmRegistration = new InstanceIdHelper(this);
        mGcmRegistration.getGcmTokenInBackground(getString(R.string.gcm_sender_id));
    }

    private void initTutors() {
        viewTutorEvents = findViewById(R.id.tutor_events);
        viewTutorSpeeches = findViewById(R.id.tutor_speeches);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    /**
     * Posts one delayed run; repetition comes from the runnable calling this again.
     */
    private void startUpdate() {
        timerHandler.postDelayed(timerRunnable, UPDATE_PERIOD_MIN * 1000 * 60);
    }
    
    private void stopUpdate() {
        timerHandler.removeCallbacksAndMessages(null);
    }
    
    private void initNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's menu button; syncState below aligns its
        // icon with the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolBar,
                R.string.open, R.string.close) {

            /**
             * Called when drawer is closed
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Calls onResume on the navigation_drawer fragment so it refreshes its contents
                // each time the drawer closes.
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).onResume();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.syncState();
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();
        // A positive user id means a logged-in user; only then does chat polling start.
        if (UnfoUser.getInstance(this).getId() > 0)
            ChatManager.getInstance(getApplicationContext()).startUpdating();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass any events not handled by (unselected) fragment onOptionsItemSelected() to the drawer toggles
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; otherwise the first press shows a
        // confirmation toast and the second within 2000 ms finishes every activity in the task.
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            if (doubleBackToExitPressedOnce) {
                finishAffinity();
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.confirm_app_exit, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            drawerLayout.closeDrawers();
        }
    }

    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        }
    }



    @Override
    protected void onDestroy() {
    	stopUpdate();
        ChatManager.getInstance(this).stopUpdating();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void setTitle(CharSequence title) {
        // Stores the title and mirrors it in the action bar.
        this.title = title;

        getSupportActionBar().setTitle(title);
    }

    //id - у нас пошло нумерация с нуля
    public void selectItem(int position, String title) {
        // update the main content by replacing fragments
        Fragment fragment = null;

        if (zensaTroApp.getInstance().getBrendingEventId() > 0) {
            switch (position) {
                case 0:
                    fragment = new ProgramFragment();
                    break;
                case 1:
                    if (!checkAuth()) {
                        requestFragmentId = position;
                        requestFragmentTitle = title;
                        showLoginDialog();
                        return;
                    } else {
                        fragment = new AdvertsFragment();
                    }
                    break;
                case 2:
                    if (!checkAuth()) {
                        requestFragmentId = position;
                        requestFragmentTitle = title;
                        showLoginDialog();
                        return;
                    } else {
                        fragment = new SurveyFragment();
                    }
                    break;
                case 3:
                    fragment = new PartnersFragment();
                    break;
                case 4:
                    fragment = new OrganizersFragment();
                    break;
                case 6:
                    if (!checkAuth()) {
                        requestFragmentId = position;
                        requestFragmentTitle = title;
                        showLoginDialog();
                        return;
                    } else {
                        fragment = new SurveyFragment();
                    }
                    break;
                case 7:
                    fragment = new OrganizersFragment();
                    break;
                case 8:
                    fragment = new MapsFragment();
                    break;
                case 9:
                    fragment = new ExhibitMapFragment();
                    break;
                case 10:
                    fragment = new OrganizersFragment();
                    break;
                case 11:
                    fragment = new ReferencesFragment();
                    break;
            }
        } else {
            if (UnfoUser.getInstance(this).getCurrentEvent() == 0) {
                switch (position) {
                case 0:
                    fragment = new EventsFragment();
                    setTitle(getString(R.string.menu_events));
                    if (!Tutors.getInstance(this).isEventsWasShow()){
                        // First visit to the events list shows a tutorial overlay; tapping it
                        // records it as seen and hides it, so it is not shown again.
                        viewTutorEvents.setVisibility(View.VISIBLE);
                        viewTutorEvents.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tutors.getInstance(MainActivity.this).setEventsWasShow(true);
                                viewTutorEvents.setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
                case 1:
                    fragment = new MyEventsFragment();
                    break;
                }
            } else {
                switch (position) {
                case 0:
                    fragment = new ProgramFragment();
                    break;
                case 1:
                    if (!checkAuth()) {
                        requestFragmentId = position;
                        requestFragmentTitle = title;
                        showLoginDialog();
                        return;
                    } else {
                        fragment = new AdvertsFragment();
                    }
                    break;
                case 2:
                    if (!checkAuth()) {
                        requestFragmentId = position;
                        requestFragmentTitle = title;
                        showLoginDialog();
                        return;
                    } else {
                        fragment = new SurveyFragment();
                    }
                    break;
                case 3:
                    fragment = new PartnersFragment();
                    break;
                case 4:
                    fragment = new OrganizersFragment();
                    break;
                case 5:
                    fragment = new AdvertsFragment();
                    break;
                case 6:
                    fragment = new SurveyFragment();
                    break;
                case 7:
                    fragment = new OrganizersFragment();
                    break;
                case 8:
                    fragment = new PartnersFragment();
                    break;
                case 9:
                    fragment = new EventsFragment();
                    break;
                case 10:
                    fragment = new EventsFragment();
                    break;
                case 11:
                    fragment = new MyEventsFragment();
                    break;
                }
            }
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.main_content_frame, fragment).commit();
            // The chosen position is saved on the user singleton before the title is set.
            UnfoUser.getInstance(this).setSelectedItem(position);
            // Program fragments are left to set their own title; every other fragment takes the
            // title passed in.
            if(!(fragment instanceof ProgramFragment) && !(fragment instanceof MyProgramFragment)) {
                setTitle(title);
            }
        } else {
            // error in creating fragment
        	Log.e(this.getClass().getName(), "Error. Fragment is not created");
        }

        // Runs even when no fragment was created, so the drawer always closes unless a login-gated
        // item returned early.
        drawerLayout.closeDrawers();
    }

    /**
     * Opens a specific page of either the full program (position 0) or the user's own program
     * (position 1). Unlike the title overload, it sets no title and does not close the drawer, and
     * any other position only logs an error.
     */
    public void selectItem(int position, int page) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                ProgramFragment programFragment = new ProgramFragment();
                programFragment.setPage(page);
                fragment = programFragment;
                // Same one-time tutorial pattern as the events overlay, tracked by a separate
                // flag.
                if (!Tutors.getInstance(this).isSpeechesWasShow()){
                    viewTutorSpeeches.setVisibility(View.VISIBLE);
                    viewTutorSpeeches.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tutors.getInstance(MainActivity.this).setSpeechesWasShow(true);
                            viewTutorSpeeches.setVisibility(View.GONE);
                        }
                    });
                }
                break;
            case 1:
                MyProgramFragment myProgramFragment = new MyProgramFragment();
                myProgramFragment.setPage(page);
                fragment = myProgramFragment;
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.main_content_frame, fragment).commit();
            // Stores 0 or 1 in the same selected-item slot that the drawer overload writes.
            UnfoUser.getInstance(this).setSelectedItem(position);
        } else {
            // error in creating fragment
            Log.e(this.getClass().getName(), "Error. Fragment is not created");
        }
    }
    
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Silent background fetch of events used by the refresh timer; it is skipped when offline and
     * every error is swallowed.
     */
    private void loadEvents() {
        if (Utils.isOnlineAppNoMessage(MainActivity.this)) {
            UnfoHTTPClient.getInstance().getEvents(MainActivity.this, new VoidOperationCallback() {

                @Override
                protected void onCompleted() {

                }

                @Override
                protected void onError(Exception ex) {
                    // Do no show error message;
                }

                @Override
                protected void onJsonError(APIError error) {
                    // Do no show error message;
                }
            });
        }

    }

    private void loadSpeeches() {
        // Speeches belong to a current event, so nothing is fetched while none is selected
        // (current event 0).
        if (UnfoUser.getInstance(this).getCurrentEvent() != 0) {
            if (Utils.isOnlineAppNoMessage(MainActivity.this)) {
                UnfoHTTPClient.getInstance().getSpeeches(MainActivity.this, new VoidOperationCallback() {

                    @Override
                    protected void onCompleted() {

                    }

                    @Override
                    protected void onError(Exception ex) {
                        // Do no show error message;
                    }

                    @Override
                    protected void onJsonError(APIError error) {
                        // Do no show error message;
                    }
                });
            }
        }
    }

    /**
     * Refetches events and, once they arrive, shows drawer position 0 with the program title; if
     * offline or on error nothing changes.
     */
    public void loadEventsExitUser(){
        if (Utils.isOnlineAppNoMessage(MainActivity.this)) {
            UnfoHTTPClient.getInstance().getEvents(MainActivity.this, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    selectItem(0, getString(R.string.menu_program));
                }

                @Override
                protected void onError(Exception ex) {
                    // Do no show error message;
                }

                @Override
                protected void onJsonError(APIError error) {
                    // Do no show error message;
                }
            });
        }
    }

    private void showLoginDialog() {
        Intent intent = new Intent(MainActivity.this, LoginDialogActivity.class);
        // The result comes back in onActivityResult under REQUEST_LOGIN_OR_REGISTER.
        startActivityForResult(intent, REQUEST_LOGIN_OR_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful login started from the program list is forwarded to every fragment so the
        // one that requested it can react.
        if (requestCode == ProgramListViewAdapter.REQUEST_LOGIN && resultCode == RESULT_OK) {
            for (Fragment childFragment : getSupportFragmentManager().getFragments()) {
                childFragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // After a gated login succeeds, the current event is added to the user's schedule and the
        // saved selection is replayed. Any other request code with RESULT_OK resets to position 0,
        // so a ProgramListViewAdapter.REQUEST_LOGIN result also lands there unless that constant
        // equals 41.
        if (requestCode == REQUEST_LOGIN_OR_REGISTER) {
            if (resultCode == RESULT_OK) {
                addMyShedule();
                selectItem(requestFragmentId, requestFragmentTitle);
            }
        } else {
            if(resultCode == RESULT_OK) {
                selectItem(0, getString(R.string.menu_events));
            }
        }
    }

    private boolean checkAuth() {
        // Logged in means a positive user id; 0 or below counts as a guest.
        return (UnfoUser.getInstance(this).getId() > 0);
    }

    private void addMyShedule() {
        if (Utils.isOnlineApp(this)) {
            // Adds the user's current event to their schedule on the server; network and API
            // errors are shown to the user, success needs no action.
            UnfoHTTPClient.getInstance().addMyShedule(MainActivity.this, UnfoUser.getInstance(this).getCurrentEvent(), null, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                }

                @Override
                protected void onError(Exception ex) {
                    showErrorMessage(getString(R.string.utils_network_error));
                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                }
            });
        }
    }
    
    /**
     * Fetches map data and then prefetches each map image of the current event with Picasso, so
     * floor plans can display from cache later.
     */
    private void loadMaps() {
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().getMaps(MainActivity.this, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    // Map lookup and Picasso requests are run on the UI thread; each URL is the
                    // base URL, a slash and the map's image path.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Map> maps = Map.getEventMaps(UnfoUser.getInstance(MainActivity.this).getCurrentEvent());
                            for (Map map : maps) {
                                Picasso.with(MainActivity.this).load(zensaTroApp.getBaseUrl() + "/" + map.getImage()).fetch();
                            }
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
    }

}
