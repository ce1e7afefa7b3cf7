package pro.zensatro.cardif.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

/**
 * Every screen: shows the layout of getLayoutResource with its Toolbar (when it has one) as the
 * action bar, owns the progress and error dialogs of the API calls, and tells the app which
 * screen is in front.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar toolBar;

    private ProgressDialog progressDialog;

    protected abstract int getLayoutResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null)
            setSupportActionBar(toolBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        zensaTroApp.getInstance().activityResumed(this);
    }

    @Override
    protected void onPause() {
        zensaTroApp.getInstance().activityPaused(this);
        super.onPause();
    }

    /**
     * May be called from any thread; a dialog already showing is kept.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && (progressDialog == null || !progressDialog.isShowing()))
                    progressDialog = ProgressDialog.show(BaseActivity.this, null, null, true, false);
            }
        });
    }

    /**
     * May be called from any thread, and when no dialog is showing.
     */
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    public void showErrorMessage(APIError error) {
        showErrorMessage(error.getDescription());
    }

    public void showErrorMessage(String message) {
        if (!isFinishing())
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    protected String getHashMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
