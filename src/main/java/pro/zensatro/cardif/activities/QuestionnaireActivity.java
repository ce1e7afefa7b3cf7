/*
 * Walks the user through the surveys of one questionnaire, one screen per survey, and then sends
 * all answers. onCreate builds the survey list from local data, and loadSurvey fetches each
 * survey's answer choices from the server and hands them to initAnswers to build the rows. The
 * chosen answer of every visited survey is kept in two maps keyed by survey, so moving back and
 * forth restores earlier choices. Next and Back move currentSurveyPosition, and on the last survey
 * Next sends a vote for every survey and closes the screen once all are counted.
 */
package pro.zensatro.cardif.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Answer;
import pro.zensatro.cardif.models.Questionnaire;
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

/**
 * Экран опросов.
 */
public class QuestionnaireActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra with the questionnaire id; when it is missing, 0 is passed to the local lookups
     * as is.
     */
    public static final String EXTRA_QUESTIONNAIRE_ID = "questionnaire_id";
    /**
     * Guards votedCount, which the vote callbacks increment.
     */
    private final Object lock = new Object();
    private List<Survey> surveys;
    /**
     * Index into surveys of the survey on screen; it starts at 0, and Next and Back move it only
     * within the list's bounds.
     */
    private int currentSurveyPosition;
    private TextView textViewName, textViewQuestion;
    private LinearLayout linearLayoutAnswers;
    private LayoutInflater layoutInflater;
    private TextView nextSurveyButton;
    /**
     * Choices of the survey on screen as fetched by loadSurvey, with the id-0 free-text entry
     * appended when the survey allows it.
     */
    private ArrayList<Answer> answers;
    private Questionnaire questionnaire;
    /**
     * Answer picked on the current screen, or null when nothing is picked yet, including a survey
     * whose only entry is the free-text one.
     */
    private Answer selectedAnswer;
    /**
     * Saved answer per survey: an Integer answer id for a listed choice, or the String typed for a
     * free-text answer.
     */
    private HashMap<Survey, Object> resultAnswers;
    /**
     * Per survey, true when resultAnswers holds typed text and false when it holds an answer id; a
     * survey is absent until an answer is stored for it.
     */
    private HashMap<Survey, Boolean> resultIsCustomAnswers;
    private View selectedAnswerView;
    /**
     * Free-text field of the current survey; it stays null until a survey allowing free text has
     * been shown, and afterwards points at the last one inflated.
     */
    private EditText customAnswerEditText;
    /**
     * Votes answered by the server since send started; checkFinishing compares it to the survey
     * count to close the screen.
     */
    private int votedCount;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_questionnaire;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.questionnaire));

        final int questionnaireId = getIntent().getIntExtra(EXTRA_QUESTIONNAIRE_ID, 0);
        questionnaire = Questionnaire.getQuestionnaire(questionnaireId);

        // Surveys come from local storage for the user's current event and this questionnaire; the
        // list must not be empty, because the first one is loaded right away by index.
        final int eventId = UnfoUser.getInstance(this).getCurrentEvent();
        surveys = Survey.getSurveys(eventId, questionnaireId);

        // Fresh maps for each screen, so nothing is restored from an earlier run.
        resultAnswers = new HashMap<>();
        resultIsCustomAnswers = new HashMap<>();
        initUI();
        loadSurvey(getCurrentSurvey().getId());
    }

    /**
     * Throws if currentSurveyPosition is out of range, so every caller keeps it within surveys.
     */
    private Survey getCurrentSurvey() {
        return surveys.get(currentSurveyPosition);
    }

    private void initUI() {
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textViewName = (TextView) findViewById(R.id.text_name);
        textViewQuestion = (TextView) findViewById(R.id.text_question);
        linearLayoutAnswers = (LinearLayout) findViewById(R.id.ll_answers);
        nextSurveyButton = (TextView) findViewById(R.id.questionnaire_next_question);
        nextSurveyButton.setOnClickListener(this);
    }

    /**
     * Rebuilds the answer rows for the current survey from answers and restores any saved choice.
     * For example, position 1 of 4 surveys shows the header with 2 and 4.
     */
    private void initAnswers() {
        final Survey currentSurvey = getCurrentSurvey();
        textViewName.setText(getString(R.string.questionnaire_survey_name_template,
                currentSurveyPosition + 1,
                surveys.size()));
        textViewQuestion.setText(currentSurvey.getQuest());
        linearLayoutAnswers.removeAllViews();

        // id stays -1 when nothing is saved; it becomes the saved answer id, or 0 together with
        // the saved text for a free-text answer.
        TextView selectedAnswerTextView = null;
        int id = -1;
        String answerString = null;

        // Both maps are written together, so an entry here means resultAnswers holds the Integer
        // or the String for this survey.
        if (resultIsCustomAnswers.containsKey(currentSurvey)) {
            final Object answerObject = resultAnswers.get(currentSurvey);
            if (answerObject instanceof Integer) {
                id = (int) resultAnswers.get(currentSurvey);
            } else {
                id = 0;
                answerString = (String) resultAnswers.get(currentSurvey);
            }
        }

        for (int i = 0; i < answers.size(); i++) {
            final Answer answer = answers.get(i);
            final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.list_item_questionnaire_answer, linearLayoutAnswers, false);
            final TextView textViewAnswer = (TextView) linearLayout.findViewById(R.id.text_answer);

            textViewAnswer.setText(answer.getName());

            // Remembers the row whose answer matches the saved id, so it can be reselected after
            // the loop.
            if (answer.getId() == id) {
                selectedAnswer = answer;
                selectedAnswerTextView = textViewAnswer;
            }

            textViewAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAnswer(textViewAnswer, answer);
                }
            });
            linearLayoutAnswers.addView(linearLayout);
        }

        if (currentSurvey.isCustomAnswerAllowed()) {
            // A size of 1 means the free-text entry is the only choice: its row is dropped, the
            // field is shown alone and Next is enabled at once, and onClick then takes the typed
            // text.
            if (answers.size() == 1) {
                linearLayoutAnswers.removeAllViews();
                nextSurveyButton.setSelected(true);
            }
            final LinearLayout linearLayoutCustomAnswer = (LinearLayout) layoutInflater.inflate(R.layout.layout_questionnaire_custom_answer, linearLayoutAnswers, false);
            customAnswerEditText = (EditText) linearLayoutCustomAnswer.findViewById(R.id.edit_answer);
            linearLayoutAnswers.addView(linearLayoutCustomAnswer);
            // With real choices present, the field stays hidden until selectAnswer handles a pick
            // of the free-text row.
            if (answers.size() > 1) {
                customAnswerEditText.setVisibility(View.GONE);
            } else {
                customAnswerEditText.requestFocus();
                Utils.showSoftKeyboard(this);
            }
        } else if (customAnswerEditText != null) {
            customAnswerEditText.setVisibility(View.GONE);
        }

        updateNextButton();

        // Replays the saved choice through selectAnswer so the row and the Next button show as
        // selected; for free text, the field is shown with the saved text and the cursor at its
        // end.
        if (id >= 0) {
            selectAnswer(selectedAnswerTextView, selectedAnswer);
            if (id == 0) {
                customAnswerEditText.setVisibility(View.VISIBLE);
                customAnswerEditText.setText(answerString);
                customAnswerEditText.setSelection(answerString.length());
            }
        }
    }

    /**
     * Highlights one row, unhighlights the previous one and enables Next. Picking the free-text
     * entry (id 0) shows the field, and any other entry hides it. Only a listed answer with a
     * positive id is saved here; typed text is saved when Next or Back is pressed.
     */
    private void selectAnswer(final TextView textViewAnswer, final Answer answer) {
        if (selectedAnswerView != null) {
            selectedAnswerView.setSelected(false);
        }

        selectedAnswerView = textViewAnswer;
        textViewAnswer.setSelected(true);
        selectedAnswer = answer;
        nextSurveyButton.setSelected(true);
        if (answer.getId() == 0) {
            if (customAnswerEditText != null) {
                customAnswerEditText.setVisibility(View.VISIBLE);
            }
        } else {
            if (customAnswerEditText != null) {
                customAnswerEditText.setVisibility(View.GONE);
            }
        }

        if (selectedAnswer != null && selectedAnswer.getId() > 0) {
            resultAnswers.put(getCurrentSurvey(), selectedAnswer.getId());
            resultIsCustomAnswers.put(getCurrentSurvey(), false);
        }
    }

    /**
     * Offline the screen closes at once. Otherwise the choices of the given survey are fetched,
     * the free-text entry with id 0 is appended when the survey allows it, and initAnswers builds
     * the rows.
     */
    private void loadSurvey(final int surveyId) {
        if (!Utils.isOnlineApp(this)) {
            finish();
        } else {
            UnfoHTTPClient.getInstance().getSurvey(this, surveyId, new OperationCallback<ArrayList<Answer>>() {
                @Override
                protected void onCompleted(final ArrayList<Answer> result) {
                    // A late answer for a survey the user has already left is dropped.
                    if (surveyId != getCurrentSurvey().getId()) return;
                    answers = result;
                    if (getCurrentSurvey().isCustomAnswerAllowed()) {
                        final Answer customAnswer = new Answer();
                        customAnswer.setId(0);
                        customAnswer.setName(getString(R.string.survey_custom_answer));
                        answers.add(customAnswer);
                    }

                    initAnswers();
                }

                // On failure the list is emptied and, as offline, the screen is closed with a
                // message instead of keeping the previous survey's views.
                @Override
                protected void onError(final Exception error) {
                    answers = new ArrayList<>();
                    Toast.makeText(QuestionnaireActivity.this, R.string.utils_network_error, Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                protected void onJsonError(final APIError error) {
                    answers = new ArrayList<>();
                    // Shows the server's description of the error, then closes the screen as
                    // onError does.
                    Toast.makeText(QuestionnaireActivity.this, error.getDescription(), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    /**
     * The last survey's button reads as send; every other survey's reads as next question.
     */
    private void updateNextButton() {
        if (isLastSurvey()) {
            nextSurveyButton.setText(getString(R.string.questionnaire_send));
        } else {
            nextSurveyButton.setText(getString(R.string.questionnaire_next_question));
        }
    }

    /**
     * Shared by Next and Back after the position moves. It clears the choice and disables Next
     * until initAnswers restores a choice or the user picks one, then fetches the new survey. The
     * label is updated right away, before the fetch returns.
     */
    private void loadCurrentSurvey() {
        Utils.hideSoftKeyboard(this);
        selectedAnswer = null;
        nextSurveyButton.setSelected(false);
        loadSurvey(getCurrentSurvey().getId());
        updateNextButton();
    }

    private void loadNextSurvey() {
        // onClick calls this only when the current survey is not the last one.
        ++currentSurveyPosition;
        loadCurrentSurvey();
    }

    private void loadPrevSurvey() {
        // onBackPressed calls this only when the position is above 0.
        --currentSurveyPosition;
        loadCurrentSurvey();
    }

    /**
     * Sends a vote for each survey from the saved maps. A listed answer goes as its id with no
     * text, and anything else goes as id 0 with the saved text; for example, answer 12 on the
     * first survey and the text abc on the second give vote(first id, 12, null) and vote(second
     * id, 0, "abc").
     */
    private void send() {
        Utils.hideSoftKeyboard(this);
        // Counting restarts from 0 for this round of votes, and checkFinishing compares the count
        // to the survey count.
        votedCount = 0;
        for (Survey survey : surveys) {
            if (resultIsCustomAnswers.containsKey(survey) && !resultIsCustomAnswers.get(survey)) {
                int answer = (int) resultAnswers.get(survey);
                vote(survey.getId(), answer, null);
            } else {
                String answer = (String) resultAnswers.get(survey);
                vote(survey.getId(), 0, answer);
            }
        }
    }

    /**
     * True for the final index, size - 1; with 3 surveys that is position 2.
     */
    private boolean isLastSurvey() {
        return currentSurveyPosition == surveys.size() - 1;
    }

    /**
     * Sends one vote when online and does nothing when offline, in which case that vote is never
     * counted and the screen stays open.
     */
    private void vote(final int questionId, final int answerId, final String customAnswer) {
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().vote(this, questionId, answerId, customAnswer, new VoidOperationCallback() {
                // Every answer from the server bumps votedCount, so the screen closes once all
                // votes have returned, whether the server took them or not. Only successful votes
                // are marked voted locally. A vote lost on the way is not counted: the screen
                // stays with a message, and Send sends again.
                @Override
                protected void onCompleted() {
                    synchronized (lock) {
                        ++votedCount;
                        Survey.setVoted(questionId);
                        checkFinishing();
                    }
                }

                @Override
                protected void onError(final Exception error) {
                    showErrorMessage(getString(R.string.utils_network_error));
                }

                @Override
                protected void onJsonError(final APIError error) {
                    showErrorMessage(error);
                    synchronized (lock) {
                        ++votedCount;
                        checkFinishing();
                    }
                }
            });
        }
    }

    /**
     * Called under lock after each counted vote; the result is RESULT_OK no matter how many of the
     * counted votes the server rejected.
     */
    private void checkFinishing() {
        if (votedCount == surveys.size()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Next acts only while its button is selected, which selectAnswer, a restored choice or a
     * free-text-only survey sets. A missing or free-text choice needs typed text, which is saved
     * before moving on; an empty field shows a hint and keeps the user on the survey. On the last
     * survey the answers are sent; otherwise the next survey loads.
     */
    @Override
    public void onClick(final View view) {
        if (view == nextSurveyButton) {
            if (nextSurveyButton.isSelected()) {
                if (selectedAnswer == null || selectedAnswer.getId() == 0) {
                    final String answer = customAnswerEditText.getText().toString();
                    if (StringUtils.isEmpty(answer)) {
                        Toast.makeText(this, getString(R.string.survey_input_custom_answer), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        resultAnswers.put(getCurrentSurvey(), answer);
                        resultIsCustomAnswers.put(getCurrentSurvey(), true);
                    }
                }

                if (isLastSurvey()) {
                    send();
                } else {
                    loadNextSurvey();
                }
            }
        }
    }

    /**
     * On the first survey, Back leaves the screen and sends no votes. Elsewhere, typed text, even
     * empty, is saved when the free-text entry is picked or is the only choice, so it comes back
     * on return, and then the previous survey loads.
     */
    @Override
    public void onBackPressed() {
        if (currentSurveyPosition == 0) {
            super.onBackPressed();
        } else {
            if (
                    (selectedAnswer != null && selectedAnswer.getId() == 0) ||
                            (getCurrentSurvey().isCustomAnswerAllowed() && answers.size() == 1)) {
                final String answer = customAnswerEditText.getText().toString();
                resultAnswers.put(getCurrentSurvey(), answer);
                resultIsCustomAnswers.put(getCurrentSurvey(), true);
            }
            loadPrevSurvey();
        }
    }
}
