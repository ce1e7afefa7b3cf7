/*
 * Shows the current event's questionnaires in a pull-to-refresh list and asks the server for them
 * again every ten seconds while the fragment is resumed. loadQuestionnaires lets only one request
 * run at a time by using isBusy. On success it reloads the list through QuestionnairesAdapter and
 * then requests the surveys of each questionnaire, and each survey reply reloads the list again. A
 * tap opens QuestionnaireActivity for a result unless the questionnaire has ended or has no stored
 * surveys. onResume starts the polling runnable on the handler and onPause stops it.
 */
package pro.zensatro.cardif.fragments.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.QuestionnaireActivity;
import pro.zensatro.cardif.adapters.QuestionnairesAdapter;
import pro.zensatro.cardif.models.Questionnaire;
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class QuestionnairesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = "QUESTIONNAIRES_FRAGMENT";

    /**
     * Request code passed to startActivityForResult; onActivityResult reacts to this code alone.
     */
    public static final int REQUEST_QUESTIONNAIRE = 543;
    /**
     * Polling interval in milliseconds: 10000 ms is 10 seconds.
     */
    private static final int DELAY_UPDATING = 10000;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmpty;

    private QuestionnairesAdapter adapter;

    /**
     * True while a questionnaire request is outstanding; each callback clears it in a finally
     * block, so a failed request does not block later polls.
     */
    private boolean isBusy;

    /**
     * Makes updateAdapter calls from survey replies run one at a time.
     */
    private final Object lock = new Object();

    /**
     * Bound to the looper of the thread that constructs the fragment, so the runnable runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Posts itself again after each load, which makes a loop that runs until onPause removes it.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            loadQuestionnaires();
            handler.postDelayed(runnable, DELAY_UPDATING);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_questionnaires, null);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // Removes the hall spinner that ProgramFragment added to the shared toolbar, found by its
        // tag.
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if(spinnerHall != null)
        {
            toolbar.removeView(spinnerHall);
        }

        llEmpty = (LinearLayout) v.findViewById(R.id.llEmpty);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(QuestionnairesFragment.this);

        listView = (ListView) v.findViewById(R.id.list_view_questionnaires);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Questionnaire item = (Questionnaire) parent.getAdapter().getItem(position);

                // An ended questionnaire only shows a toast and does not open.
                if (item.isEnd()) {
                    Toast.makeText(getContext(), getString(R.string.questionnaire_already_voted), Toast.LENGTH_SHORT).show();
                } else {
                    int currentEvent = UnfoUser.getInstance(getContext()).getCurrentEvent();
                    // Looks up the surveys stored for the current event and this questionnaire; an
                    // empty list shows a toast instead of opening the questionnaire.
                    List<Survey> list = Survey.getSurveys(currentEvent, item.getId());
                    if (list.size() == 0) {
                        Toast.makeText(getContext(), getString(R.string.questionnaire_no_surveys), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getActivity(), QuestionnaireActivity.class);
                        // The adapter's item id is sent as questionnaire_id, narrowed to int.
                        intent.putExtra("questionnaire_id", (int)id);
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_QUESTIONNAIRE);
                    }
                }
            }
        });

        // A view built again takes the adapter kept from the earlier one.
        listView.setAdapter(adapter);
        // On the first view the adapter is still null, so this creates it; otherwise it reloads
        // it, then shows or hides the empty view.
        updateAdapter();

        return v;
    }

    @Override
    public void onResume() {
        // The first load runs at once, and the runnable then repeats it every DELAY_UPDATING ms.
        handler.post(runnable);

        super.onResume();
    }

    @Override
    public void onPause() {
        // The null token removes every pending callback and message on this handler, which ends
        // the polling loop.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    private void loadQuestionnaires() {
        // When offline, the only action is to stop any refresh spinner; the next poll tries again.
        if (!Utils.isOnlineApp(QuestionnairesFragment.this)) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // A poll or swipe that comes while a request is outstanding is dropped, and only the
            // swipe's spinner is stopped.
            if (isBusy) {
                if (swipeRefreshLayout.isRefreshing() == true) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else {
                isBusy = true;
                // The cast requires the host activity to be a BaseActivity.
                UnfoHTTPClient.getInstance().getQuestionnaires((BaseActivity) getActivity(), new VoidOperationCallback() {
                    @Override
                    protected void onCompleted() {
                        // Any exception in this block is swallowed, but the finally block still
                        // clears isBusy.
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                            updateAdapter();

                            // Each questionnaire gets its own survey request, so n questionnaires
                            // start n requests, and each reloads the list when it completes.
                            List<Questionnaire> list = adapter.getQuestionnaires();
                            for (Questionnaire item : list) {
                                loadSurveys(item.getId());
                            }
                        } catch (Exception e) {
                            // Ничего не происходит
                        } finally {
                            isBusy = false;
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception ex) {
                            // Ничего не происходит
                        } finally {
                            isBusy = false;
                        }
                    }

                    @Override
                    protected void onJsonError(APIError err) {
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            // Ничего не происходит
                        } finally {
                            isBusy = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the adapter once and afterwards reloads it through update(); a count of 0 shows the
     * empty layout. INVISIBLE hides the empty layout but keeps its space.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new QuestionnairesAdapter(getContext());
            listView.setAdapter(adapter);
        } else {
            adapter.update();
        }

        if (adapter.getCount() > 0) {
            // Оставляем listView
            llEmpty.setVisibility(View.INVISIBLE);
        } else {
            // Отображаем пустой
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void loadSurveys(final int questionnaireId) {

        // When offline, surveys are skipped without any message.
        if (!Utils.isOnlineApp(QuestionnairesFragment.this)) {
            return;
        }

        UnfoHTTPClient.getInstance().getSurveys((BaseActivity)getActivity(), questionnaireId, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {

                // Replies can come back in any order, so the reload is done under the lock.
                synchronized (lock) {
                    Log.d(TAG, String.valueOf(questionnaireId));
                    updateAdapter();
                }
            }

           // Survey failures are ignored; the next poll requests the surveys again.
           @Override
           protected void onError(Exception e) {

           }

            @Override
            protected void onJsonError(APIError err) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // A manual swipe goes through the same isBusy check as the timer.
        swipeRefreshLayout.setRefreshing(true);
        loadQuestionnaires();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Only RESULT_OK from the questionnaire shows the thank-you toast; any other result is
        // ignored.
        if (request == REQUEST_QUESTIONNAIRE) {
            if (result == Activity.RESULT_OK) {
                Toast.makeText(getContext(), getString(R.string.questionnaire_thank), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
