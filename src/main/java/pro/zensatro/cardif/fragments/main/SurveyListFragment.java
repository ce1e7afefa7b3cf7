/*
 * Lists surveys and keeps them current by polling. While the fragment is resumed, a Handler
 * runnable calls loadSurveys at once and then every DELAY_UPDATING milliseconds, and
 * pull-to-refresh calls it too. isBusy lets only one request run at a time, and a successful load
 * replaces the adapter with a new one before recomputing the empty placeholder. Row taps ignore
 * waiting surveys and show a toast for stopped or already-voted surveys that take only custom
 * answers. Any other tap opens SurveyActivity with the row id.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.SurveyActivity;
import pro.zensatro.cardif.adapters.SurveysListViewAdapter;
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class SurveyListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Polling period of 10000 ms, so a resumed screen requests surveys about every ten seconds.
     */
    private final static int DELAY_UPDATING = 10000; //10s

    private SurveysListViewAdapter surveysListViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listViewSurveys;
    private LinearLayout llEmpty;
    private final Object lock = new Object();
    /**
     * True while a getSurveys request is pending. It is set before the call and cleared in the
     * finally block of every callback, so each outcome releases it.
     */
    private boolean isBusy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_surveys_list, null);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            toolbar.removeView(spinnerHall);
        }


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewSurveys = (ListView) rootView.findViewById(R.id.list_view_surveys);
        surveysListViewAdapter = new SurveysListViewAdapter(getActivity());
        listViewSurveys.setAdapter(surveysListViewAdapter);
        listViewSurveys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the list's current adapter, which stays correct after
                // loadSurveys attaches a new one.
                Survey survey = (Survey)parent.getAdapter().getItem(position);

                if (survey.getState().equals("waiting"))
                    return;

                // With no braces, the inner check belongs to this if. Only surveys that allow
                // custom answers and have zero answer variants are tested for stopped or voted, so
                // a survey with variants opens even when stopped or voted.
                if (survey.isCustomAnswerAllowed())
                    if (survey.getAnswersVariantCount() == 0) {

                        if (survey.getState().equals("stopped")) {
                            Toast.makeText(getActivity(), getString(R.string.survey_custom_and_stopped), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (survey.isVoted()){
                            Toast.makeText(getActivity(), getString(R.string.survey_custom_and_voited), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                Intent showIntent = new Intent(getActivity(), SurveyActivity.class);
                showIntent.putExtra("questionId", (int)id);
                startActivity(showIntent);
            }
        });

        llEmpty = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        updateEmptyView();

        return rootView;
    }

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, and the runnable runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadSurveys();

            // The runnable reposts itself, so the loop runs until onPause removes it.
            handler.postDelayed(runnable, DELAY_UPDATING);
        }
    };

    @Override
    public void onResume() {
        // Posting immediately starts a load on every resume instead of after a ten-second wait.
        handler.post(runnable);

        super.onResume();
    }

    @Override
    public void onPause() {
        // A null token removes every pending callback and message of this handler, which ends the
        // loop. A request already sent still reaches its callback.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    private void loadSurveys() {
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (isBusy) {
            // A call made while a request is pending is dropped. For example, a pull at 2 s while
            // the 0 s poll is still waiting only stops the indicator and relies on the pending
            // request.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        isBusy = true;
        UnfoHTTPClient.getInstance().getSurveys((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                try {
                    // A new adapter is attached instead of updating the old one. The field is
                    // reassigned so that updateEmptyView counts the new rows.
                    surveysListViewAdapter = new SurveysListViewAdapter(getActivity());

                    swipeRefreshLayout.setRefreshing(false);
                    listViewSurveys.setAdapter(surveysListViewAdapter);

                    updateEmptyView();
                } catch (Exception e) {
                } finally {
                    isBusy = false;
                }
            }

            @Override
            protected void onError(Exception error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                } finally {
                    isBusy = false;
                }
            }

            @Override
            protected void onJsonError(APIError error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                } finally {
                    isBusy = false;
                }
            }
        });
    }

    private void updateEmptyView() {
        if (surveysListViewAdapter.getCount() > 0)
            llEmpty.setVisibility(View.INVISIBLE);
        else
            llEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // Every exit from loadSurveys turns this indicator off again, including the offline and
        // busy early returns.
        swipeRefreshLayout.setRefreshing(true);
        loadSurveys();
    }
}
