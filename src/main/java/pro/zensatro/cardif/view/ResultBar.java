/*
 * Shows one answer's name next to a progress bar and a percentage label, and animates the bar
 * toward each new rate. setAnswer has to be called before getAnswerId, because the answer is only
 * stored there. updateResult picks a direction and starts a chain of runnables on the shared
 * handler. Each runnable moves the bar one unit and re-posts itself every 20 ms until the target
 * is reached or passed.
 */
package pro.zensatro.cardif.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Answer;

public class ResultBar extends LinearLayout {
    private TextView textViewAnswer;
    private TextView textViewPercent;
    private ProgressBar progressBar;
    private Answer answer;
    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this view, and every step runs on that thread.
     */
    private Handler timerHandler = new Handler();
    /**
     * Keeps the current step so that the anonymous runnable can post itself again; each new
     * direction replaces it.
     */
    private Runnable timerRunnable;
    private static final int UPDATE_PERIOD_MILLIS = 20;

    public ResultBar(Context context) {
        super(context, null);
        initialize(context);
    }

    public ResultBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initialize(context);
    }

    public ResultBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_result_bar, this, true);
        textViewAnswer = (TextView) findViewById(R.id.text_answer);
        textViewPercent = (TextView) findViewById(R.id.text_percent);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
        // A null answer throws here, and getAnswerId would throw later as well.
        textViewAnswer.setText(answer.getName());
    }

    public int getAnswerId() {
        return answer.getId();
    }

    /**
     * Stops a step chain still running, then chooses the step direction by comparing to the
     * current progress; an equal value changes nothing.
     */
    public void updateResult(double rate) {
        Log.e("NEW: " + rate, "OLD: " + progressBar.getProgress());
        timerHandler.removeCallbacksAndMessages(null);
        // Compares the integer progress with the double rate, so a progress of 42 and a rate of
        // 42.5 still take the plus branch.
        if (progressBar.getProgress() < rate) {
            updatePlusRate(rate);
        } else if (progressBar.getProgress() > rate) {
            updateMinusRate(rate);
        }
    }

    private void updatePlusRate(final double newRate) {

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace with progress 40 and target 42.5: the bar goes to 41, 42, then 43, and
                // stops there because 43 < 42.5 is false, so a fractional target leaves the bar
                // one unit above it.
                int progress = progressBar.getProgress() + 1;
                progressBar.setProgress(progress);
                // Whole rates print with no decimals (50 gives "50%") and fractional ones with one
                // decimal (42.5 gives "42.5%"). The label shows the target from the first step
                // onward, not the moving bar value.
                String format = newRate % 1 == 0 ? "%.0f%%" : "%.1f%%";
                textViewPercent.setText(String.format(format, newRate));
                if (progress < newRate) {
                    timerHandler.postDelayed(timerRunnable, UPDATE_PERIOD_MILLIS);
                } else {
                    timerHandler.removeCallbacksAndMessages(null);
                }
            }
        };
        timerHandler.postDelayed(timerRunnable, UPDATE_PERIOD_MILLIS);

    }

    private void updateMinusRate(final double newRate) {

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace with progress 50 and target 47.5: the bar goes to 49, 48, then 47, and
                // stops because 47 > 47.5 is false.
                int progress = progressBar.getProgress() - 1;
                progressBar.setProgress(progress);
                String format = newRate % 1 == 0 ? "%.0f%%" : "%.1f%%";
                textViewPercent.setText(String.format(format, newRate));
                if (progress > newRate) {
                    timerHandler.postDelayed(timerRunnable, UPDATE_PERIOD_MILLIS);
                } else {
                    timerHandler.removeCallbacksAndMessages(null);
                }
            }
        };
        timerHandler.postDelayed(timerRunnable, UPDATE_PERIOD_MILLIS);

    }
}
