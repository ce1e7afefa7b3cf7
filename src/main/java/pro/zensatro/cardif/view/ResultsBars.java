/*
 * Builds one ResultBar per answer inside the inflated listResult container and sends each incoming
 * result to the bar whose answer id matches. resultBars is created only in init, so setAnswers
 * must run before updateResults. The constructor casts the context to Activity to reach its
 * inflater, so the view needs an Activity context.
 */
package pro.zensatro.cardif.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Answer;
import pro.zensatro.cardif.models.Result;

public class ResultsBars extends LinearLayout {

    private ArrayList<Answer> answers;
    private LinearLayout llListResults;
    private ArrayList<ResultBar> resultBars;

    public ResultsBars(Context context) {
        this(context, null);
    }

    public ResultsBars(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResultsBars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Activity activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.view_results_bars, this, true);

        llListResults = (LinearLayout) findViewById(R.id.listResult);
    }


    public void setAnswers(ArrayList<Answer> answers) {
        this.answers = answers;
        init();
    }

    public int getAnswerSize() {
        // With no answers set yet, the size is reported as 0 instead of throwing.
        return answers != null ? answers.size() : 0;
    }

    public void init() {
        // Removing the old views and starting a new list keeps repeated setAnswers calls from
        // stacking duplicate bars.
        llListResults.removeAllViews();
        resultBars = new ArrayList<>();
        // Throws if called before answers are set.
        for (int i = 0; i < answers.size(); i++) {
            ResultBar resultBar = new ResultBar(getContext());
            resultBar.setAnswer(answers.get(i));
            resultBars.add(resultBar);
            llListResults.addView(resultBar);
        }
    }

    public void updateResults(ArrayList<Result> results) {
        Log.e("SIZE", "Results: " + results.size());
        int totalVotes = 0;
        for (int i = 0; i < results.size(); i++) {
            totalVotes += results.get(i).getRate();
        }
        // A result with no matching bar is skipped. Because of the break, only the first bar with
        // a duplicated answer id is updated, and it receives getPercent rather than getRate.
        for (int i = 0; i < results.size(); i++) {
            for (int j = 0; j < resultBars.size(); j++) {
                Result result = results.get(i);
                if (result.getId() == resultBars.get(j).getAnswerId()) {
                    resultBars.get(j).updateResult(result.getPercent());
                    break;
                }
            }
        }
    }
}
