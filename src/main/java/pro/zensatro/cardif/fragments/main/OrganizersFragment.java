/*
 * Shows the current event's organizers page in a WebView when the server reports that one exists,
 * and an empty-state layout when it does not. checkOrgs runs when the view is created and again on
 * each press of the refresh menu action. It asks the server through orgsIsSet, and the callback
 * chooses which of the two views is visible and builds the page address. The hall spinner that the
 * program screen adds to the shared toolbar is taken out here.
 */
package pro.zensatro.cardif.fragments.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.api.APIBaseMethod;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class OrganizersFragment extends Fragment {
    public static Fragment newInstance(Context context) {
        return new OrganizersFragment();
    }

    private LinearLayout llEmpty;
    private WebView webView;

    /**
     * setMixedContentMode needs API 21, and the SDK check below guards it.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_organizers, null);

        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        //убираем спиннер для ЭтажСпинер
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            toolbar.removeView(spinnerHall);
        }

        webView = (WebView) root.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load some http content, the way a modern browser would.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        llEmpty = (LinearLayout) root.findViewById(R.id.llEmpty);

        checkOrgs();

        return root;
    }

    private void checkOrgs() {
        // When offline nothing is requested, and whichever view was last shown stays as it is.
        if (Utils.isOnlineApp(this)) {
            // Passing true also clears disk files, so a refresh fetches the page again instead of
            // serving a cached copy.
            webView.clearCache(true);

            // запрос
            UnfoHTTPClient.getInstance().orgsIsSet((BaseActivity) getActivity(), new OperationCallback<JSONObject>() {
                @Override
                protected void onCompleted(JSONObject result) {
                    // An answer that arrives after the screen was left has no page to show.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        // A missing or non-numeric orgsIsSet throws a JSONException. It is only
                        // printed, and both views keep their current visibility.
                        if (result.getInt("orgsIsSet") == 1) {
                            //включаем веббвью
                            String url = APIBaseMethod.API_URL + "getOrgs.php?eventId=" + UnfoUser.getInstance(getActivity()).getCurrentEvent();

                            String sessionId = UnfoUser.getInstance(getContext()).getSessionId();
                            // The session is added only when present and non-empty; for example, a
                            // session "abc" appends &sessionId=abc.
                            if (sessionId != null && !sessionId.equals("")) {
                                url += "&sessionId=" + sessionId;
                            }
                            webView.loadUrl(url);
                            webView.setVisibility(View.VISIBLE);
                            llEmpty.setVisibility(View.GONE);
                        } else {
                            //выключаем веббвью
                            webView.setVisibility(View.GONE);
                            llEmpty.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Network and API errors change nothing on screen.
                @Override
                protected void onError(Exception error) {
                }

                @Override
                protected void onJsonError(APIError error) {
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the exhibit map menu, whose refresh action calls checkOrgs again.
        inflater.inflate(R.menu.exhibit_map, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh_map:
                checkOrgs();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
