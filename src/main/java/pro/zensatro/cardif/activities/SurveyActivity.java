/*
 * Shows one survey question, takes a vote and then displays results that refresh periodically.
 * onCreate looks up the Survey from the "questionId" extra, and initUI binds the views and calls
 * loadSurvey. loadSurvey fetches the answers, appends a synthetic custom answer with id 0 when
 * free text is allowed, and then either builds answer rows or switches to results. In results
 * mode, a Runnable posted on a static Handler refetches results every 20 seconds and reposts
 * itself. onPause removes every pending callback and onResume restarts polling. answers is null
 * until loadSurvey's request returns, so initAnswers and initResults depend on that load.
 */
package pro.zensatro.cardif.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Answer;
import pro.zensatro.cardif.models.Result;
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.view.ResultsBars;

public class SurveyActivity extends BaseActivity {
    private Survey survey;
    private TextView textViewName;
    private TextView textViewQuestion;
    private LinearLayout linearLayoutAnswers;
    private LinearLayout linearLayoutResults;
    private LayoutInflater layoutInflater;
    private ResultsBars resultsBars;
    private ArrayList<Answer> answers;
    /**
     * Seconds between result refreshes. startUpdate multiplies by 1000 to get the delay, so 20 s
     * becomes 20000 ms.
     */
    private final static int UPDATE_PERIOD_SEC = 20;
    /**
     * The Handler is static and shared by every instance. stopUpdate's
     * removeCallbacksAndMessages(null) clears everything queued on it.
     */
    private static Handler timerHandler = new Handler();
    private Runnable timerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.survey_question));
        // A missing extra is read as 0 and passed to Survey.getSurvey as such.
        survey = Survey.getSurvey(getIntent().getIntExtra("questionId", 0));
        initUI();
        // Each run fetches results and then posts itself again, which gives a repeating timer
        // until stopUpdate is called.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                loadSurveyResults(survey.getId());
                startUpdate();
            }
        };
    }

    private void startUpdate() {
        timerHandler.postDelayed(timerRunnable, UPDATE_PERIOD_SEC * 1000);
    }

    private void stopUpdate() {
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only in results mode, that is, once voted or when the state is "stopped".
        // An open, unvoted survey shows its answers without polling.
        if (survey.isVoted() || survey.getState().equals("stopped")) {
            startUpdate();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdate();
    }

    private void initUI() {
        textViewName = (TextView) findViewById(R.id.text_name);
        textViewName.setText(survey.getName());

        textViewQuestion = (TextView) findViewById(R.id.text_question);
        textViewQuestion.setText(survey.getQuest());

        linearLayoutAnswers = (LinearLayout) findViewById(R.id.ll_answers);
        linearLayoutResults = (LinearLayout) findViewById(R.id.ll_results);
        resultsBars = (ResultsBars) findViewById(R.id.results_bars);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        loadSurvey(survey.getId());
    }

    private void initAnswers() {
        linearLayoutAnswers.setVisibility(View.VISIBLE);
        linearLayoutResults.setVisibility(View.GONE);

        linearLayoutAnswers.removeAllViews();
        // A size of 1 with custom answers allowed means the list holds only the synthetic custom
        // entry. For example, the server returns no answers, the list becomes [custom], and a
        // single inline text form replaces the rows.
        if (survey.isCustomAnswerAllowed() && answers.size() == 1) {
            LinearLayout linearLayoutCustomAnswer = (LinearLayout) layoutInflater.inflate(R.layout.layout_custom_answer, linearLayoutAnswers, false);
            final EditText editTextCustomAnswer = (EditText) linearLayoutCustomAnswer.findViewById(R.id.edit_answer);
            Button buttonReply = (Button) linearLayoutCustomAnswer.findViewById(R.id.button_reply);
            buttonReply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    vote(survey.getId(), 0, editTextCustomAnswer.getText().toString());
                }
            });

            linearLayoutAnswers.addView(linearLayoutCustomAnswer);
        } else {
            for (int i = 0; i < answers.size(); i++) {
                LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.list_item_answer, linearLayoutAnswers, false);
                TextView textViewAnswer = (TextView) linearLayout.findViewById(R.id.text_answer);
                textViewAnswer.setText(answers.get(i).getName());
                View viewDividerEnd = linearLayout.findViewById(R.id.viewDividerEnd);
                // Only the last row shows the end divider. With 3 answers, only the row with i = 2
                // does.
                if (answers.size() == i + 1) {
                    viewDividerEnd.setVisibility(View.VISIBLE);
                } else {
                    viewDividerEnd.setVisibility(View.GONE);
                }

                // A final copy of the loop index, because the anonymous listener cannot capture i.
                final int position = i;

                textViewAnswer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Id 0 marks the synthetic custom answer added in loadSurvey, so clicking
                        // it opens the text dialog instead of voting.
                        if (answers.get(position).getId() == 0) {
                            showCustomAnswerDialog();
                        } else {
                            vote(survey.getId(), answers.get(position).getId(), null);
                        }
                    }
                });

                linearLayoutAnswers.addView(linearLayout);
            }
        }
    }

    private void initResults() {
        setTitle(getString(R.string.survey_question_results));

        linearLayoutAnswers.setVisibility(View.GONE);
        linearLayoutResults.setVisibility(View.VISIBLE);
        // The bars receive the answer list only once. Later refreshes change only the counts,
        // through updateResults.
        if (resultsBars.getAnswerSize() == 0)
            resultsBars.setAnswers(answers);
    }

    private void updateResults(ArrayList<Result> results) {
        resultsBars.updateResults(results);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_surney;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both titles used in this activity are shown on the support action bar.
        getSupportActionBar().setTitle(title);
    }

    private void loadSurvey(int questionId) {
        // Offline, nothing can be loaded, so the screen closes.
        if (!Utils.isOnlineApp(this)) {
            finish();
        } else {
            UnfoHTTPClient.getInstance().getSurvey(this, questionId, new OperationCallback<ArrayList<Answer>>() {
                @Override
                protected void onCompleted(ArrayList<Answer> result) {
                    answers = result;
                    // The custom entry is appended after the server's answers, so it is always the
                    // last row.
                    if (survey.isCustomAnswerAllowed()) {
                        Answer customAnswer = new Answer();
                        customAnswer.setId(0);
                        customAnswer.setName(getString(R.string.survey_custom_answer));
                        answers.add(customAnswer);
                    }
                    // Voted or stopped surveys skip the answer list and go straight to results
                    // with polling.
                    if (!survey.isVoted() && !survey.getState().equals("stopped")) {
                        initAnswers();
                    } else {
                        loadSurveyResults(survey.getId());
                        startUpdate();
                    }
                }

                @Override
                protected void onError(Exception error) {
                    // On failure, answers becomes an empty list and neither the answer section nor
                    // the results section is built.
                    answers = new ArrayList<>();
                }

                @Override
                protected void onJsonError(APIError error) {
                    answers = new ArrayList<>();
                }
            });
        }
    }

    private void loadSurveyResults(int questionId) {
        if (Utils.isOnlineApp(this)) {
            // Failed result requests are ignored. While polling is running, the next scheduled run
            // tries again.
            UnfoHTTPClient.getInstance().getSurveyResults(this, questionId, new OperationCallback<ArrayList<Result>>() {
                @Override
                protected void onCompleted(ArrayList<Result> result) {
                    initResults();
                    updateResults(result);
                }

                @Override
                protected void onError(Exception error) {
                }

                @Override
                protected void onJsonError(APIError error) {
                }
            });
        }
    }

    private void vote(int questionId, int answerId, String customAnswer) {
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().vote(this, questionId, answerId, customAnswer, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    // Custom answers allowed with zero answer variants means only free text was
                    // offered. The user is told by a toast and the screen is closed.
                    if (survey.isCustomAnswerAllowed() && survey.getAnswersVariantCount() == 0) {
                        Toast.makeText(SurveyActivity.this, getString(R.string.survey_voite_for_custom), Toast.LENGTH_SHORT).show();
                        SurveyActivity.this.finish();
                    }
                    initResults();
                    // Marking the survey as voted makes onResume restart polling when the user
                    // returns.
                    survey.setVoted(true);
                    loadSurveyResults(survey.getId());
                    startUpdate();
                }

                @Override
                protected void onError(Exception error) {
                    showErrorMessage(getString(R.string.utils_network_error));
                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                }
            });

        }

    }

    private void showCustomAnswerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.survey_custom_answer));

        final EditText editTextCustomAnswer = new EditText(this);
        // The input is eight lines tall with its text anchored at the top.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        editTextCustomAnswer.setLayoutParams(lp);
        editTextCustomAnswer.setLines(8);
        editTextCustomAnswer.setHint(R.string.survey_input_custom_answer);
        editTextCustomAnswer.setGravity(Gravity.TOP);
        builder.setView(editTextCustomAnswer);

        builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A custom answer is sent with answer id 0 together with the typed text, the same
                // as in the inline form.
                vote(survey.getId(), 0, editTextCustomAnswer.getText().toString());
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

}
