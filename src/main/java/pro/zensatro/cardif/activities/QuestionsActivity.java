/*
 * Shows the questions asked for one speech and lets the user add one. The speech id comes from the
 * intent, and the list is loaded at start and then polled every 5 seconds through a Handler that
 * onDestroy clears. Each load sorts the questions by likes, then builds the adapter on the first
 * success or refills its list afterwards. isBusy, guarded by lock, keeps a poll from starting
 * while the previous poll's request is still open, and every outcome of getQuestions clears it.
 */
package pro.zensatro.cardif.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.adapters.QuestionsListViewAdapter;
import pro.zensatro.cardif.models.Question;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.utils.ListViewUtil;

/**
 * Activity for list of questions.
 */
public class QuestionsActivity extends BaseActivity {

    /**
     * Guards isBusy between the poll runnable and the request callbacks.
     */
    private final Object lock = new Object();
    private ListView listViewQuestions;
    /**
     * Created on the first successful load and null before it; later loads only notify it.
     */
    QuestionsListViewAdapter adapter;
    private int speechId;
    private ImageButton buttonAddQuestion;
    private EditText editTextText;
    /**
     * True while a poll's request is in flight.
     */
    private boolean isBusy;
    /**
     * List given to the adapter's constructor; later loads clear and refill this same object
     * before notifying the adapter.
     */
    List<Question> questions;
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence title;
    private QuestionsListViewAdapter questionsListViewAdapter;
    private LinearLayout llEmpty;
    /**
     * Created in onCreate, so the poll runs on the main thread.
     */
    private Handler pollHandler;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.questions_questions));

        // Extra named id; without it, 0 is used as the speech id.
        speechId = getIntent().getIntExtra("id", 0);

        initUI();

        // The first load shows the loading indicator and does not force a scroll; the polls after
        // it run without the indicator.
        getQuestions(speechId, true, false);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // A tick is skipped while a request is in flight, and it always reposts itself.
                synchronized (QuestionsActivity.this.lock) {
                    if (!isBusy) {
                        isBusy = true;
                        getQuestions(speechId, false, false);
                    }
                    pollHandler.postDelayed(this, 5000);
                }
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        // Removes every pending poll, so no request starts after the screen is gone.
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initUI() {
        listViewQuestions = (ListView) findViewById(R.id.list_questions);
        editTextText = (EditText) findViewById(R.id.editTextText);
        buttonAddQuestion = (ImageButton) findViewById(R.id.buttonAddQuestion);
        buttonAddQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field text is sent exactly as typed.
                addQuestion(speechId, editTextText.getText().toString());
            }
        });

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_questions;
    }

    /**
     * Keeps the title in a field and shows it in the action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        getSupportActionBar().setTitle(title);
    }


    /**
     * Fetches the speech's questions when online. showLoading is passed to the client, and
     * needToScroll moves the list to its end after the update.
     */
    private void getQuestions(final int speechId, final boolean showLoading, final boolean needToScroll) {
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().getQuestions(this, speechId, new OperationCallback<List<Question>>() {

                @Override
                protected void onCompleted(final List<Question> result) {
                    if (adapter == null) {
                        questions = result;
                        order(questions);
                        adapter = new QuestionsListViewAdapter(QuestionsActivity.this,
                                result);
                        listViewQuestions.setAdapter(adapter);
                        if (result.size() > 0) {
                            llEmpty = (LinearLayout) findViewById(R.id.llEmptyQuest);
                            llEmpty.setVisibility(View.INVISIBLE);
                        } else {
                            llEmpty = (LinearLayout) findViewById(R.id.llEmptyQuest);
                            llEmpty.setVisibility(View.VISIBLE);
                        }

                    } else {
                        questions.clear();
                        questions.addAll(result);
                        order(questions);

                        adapter.notifyDataSetChanged();
                        if (result.size() > 0) {
                            llEmpty = (LinearLayout) findViewById(R.id.llEmptyQuest);
                            llEmpty.setVisibility(View.INVISIBLE);
                        } else {
                            llEmpty = (LinearLayout) findViewById(R.id.llEmptyQuest);
                            llEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                    // A forced scroll is posted so it runs after the list has taken the new data.
                    // Otherwise the list follows new rows only when the row ListViewUtil finds for
                    // the count position has its top below the list's top and the list cannot
                    // scroll further down, so a reader scrolled higher up is not moved.
                    if (needToScroll) {
                        listViewQuestions.post(new Runnable() {
                            @Override
                            public void run() {
                                ListViewUtil.smoothScrollToPositionFromTop(listViewQuestions, adapter.getCount());
                            }
                        });
                    } else {
                        View lastRow = ListViewUtil.getChildAtPosition(listViewQuestions, adapter.getCount());
                        if (lastRow != null && lastRow.getTop() > 0 && !listViewQuestions.canScrollVertically(1)) {
                            ListViewUtil.smoothScrollToPositionFromTop(listViewQuestions, adapter.getCount());
                        }
                    }
                    synchronized (lock) {
                        isBusy = false;
                    }
                }

                @Override
                protected void onError(final Exception error) {
                    // A network failure during a poll shows no message; only the busy flag is
                    // cleared.
                    synchronized (lock) {
                        isBusy = false;
                    }
                }

                @Override
                protected void onJsonError(final APIError error) {
                    showErrorMessage(error);
                    synchronized (lock) {
                        isBusy = false;
                    }
                }
            }, showLoading);
        } else {
            // Offline no request is made, so the next poll may run.
            synchronized (lock) {
                isBusy = false;
            }
        }

    }

    /**
     * Hides the empty placeholder before sending, and shows it again on a network error when no
     * question is loaded yet. On success a thank-you appears, the list reloads with the loading
     * indicator and scrolls to its end, and the field is emptied. Offline, nothing is sent and the
     * placeholder stays hidden.
     */
    private void addQuestion(final int speechId, final String question) {
        llEmpty = (LinearLayout) findViewById(R.id.llEmptyQuest);
        llEmpty.setVisibility(View.INVISIBLE);
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().addQuestion(this, speechId, question, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    Toast.makeText(QuestionsActivity.this, R.string.speech_question_thanks, Toast.LENGTH_LONG).show();
                    getQuestions(speechId, true, true);
                    editTextText.setText("");
                }

                @Override
                protected void onError(final Exception error) {
                    if (adapter == null || adapter.getCount() == 0) llEmpty.setVisibility(View.VISIBLE);
                    showErrorMessage(getString(R.string.utils_network_error));
                }

                @Override
                protected void onJsonError(final APIError error) {
                    showErrorMessage(error);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 91 with RESULT_OK is forwarded to the adapter, once the first load
        // has made it.
        if (requestCode == QuestionsListViewAdapter.REQUEST_LOGIN_LIKE && resultCode == Activity.RESULT_OK && adapter != null) {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sorts in place, with more likes first and equal likes ordered by ascending id. For example,
     * (likes 5, id 7), (likes 9, id 4) and (likes 5, id 3) become id 4, id 3, id 7.
     */
    private static void order(List<Question> questions) {
        Collections.sort(questions, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Integer likeCount1 = ((Question) o1).getLikeCount();
                Integer likeCount2 = ((Question) o2).getLikeCount();
                // The arguments are swapped here to sort likes in descending order.
                int byLikes = likeCount2.compareTo(likeCount1);
                if (byLikes == 0) {
                    Integer id1 = ((Question) o1).getId();
                    Integer id2 = ((Question) o2).getId();
                    return id1.compareTo(id2);
                } else {
                    return byLikes;
                }
            }
        });
    }
}
