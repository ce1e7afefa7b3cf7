/*
 * Shows one reminder whose text is the start-time label, the intent's startTime, a space and its
 * name, and closes when OK is tapped.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pro.zensatro.cardif.R;

/**
 * Speech reminder shown over the running app (extras "name" and "startTime"); OK closes it.
 */
public class AlertDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because BaseActivity sets the content view here and the views looked up
        // below exist only after that.
        super.onCreate(savedInstanceState);
        setTitle(R.string.reminder_title);
        ((TextView) findViewById(R.id.text_message)).setText(getString(R.string.notification_start)
                + getIntent().getStringExtra("startTime") + " " + getIntent().getStringExtra("name"));
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_alert_dialog;
    }
}
