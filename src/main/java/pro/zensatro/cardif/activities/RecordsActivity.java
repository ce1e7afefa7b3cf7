/*
 * Shows the records of one reference in a list with pull-to-refresh. The reference id and title
 * come from the intent, and the adapter is built for that id and first refreshed from local data
 * only. A pull asks the server for the references and then refreshes the adapter. Offline, both
 * paths only stop the refresh indicator, so even the first local refresh is skipped.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.adapters.RecordsListViewAdapter;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

/**
 * Активность для отрисовки списка
 */
public class RecordsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extras for the action bar title and for the reference whose records are listed; a
     * missing id gives 0.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_REFERENCE_ID = "reference_id";

    private String title;
    private int referenceId;
    private ListView listViewRecords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmpty;

    RecordsListViewAdapter recordsListViewAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_records;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        referenceId = getIntent().getIntExtra(EXTRA_REFERENCE_ID, 0);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar may carry a hall spinner tagged spinner_hall, which is removed here when
        // present; findViewWithTag gives null when it is absent.
        final Spinner spinnerHall = (Spinner)toolbar.findViewWithTag("spinner_hall");
        if(spinnerHall!=null){
            toolbar.removeView(spinnerHall);
        }
        getSupportActionBar().setTitle(title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewRecords = (ListView) findViewById(R.id.list_view_records);
        recordsListViewAdapter = new RecordsListViewAdapter(this, referenceId);
        listViewRecords.setAdapter(recordsListViewAdapter);
        // true means local data only, with no request.
        loadRecords(true);
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadRecords(false);
    }

    /**
     * With onlyLocal true, the adapter refreshes from stored data; with false, the server is asked
     * for the references first and the adapter refreshes on success.
     */
    private void loadRecords(boolean onlyLocal) {
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (onlyLocal) {
                recordsListViewAdapter.update();
            } else {
                UnfoHTTPClient.getInstance().getReferences(this,new VoidOperationCallback() {
                    @Override
                    protected void onCompleted() {
                        // Exceptions thrown while stopping the indicator or updating are caught
                        // and logged, so none leaves the callback.
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                            recordsListViewAdapter.update();
                        } catch (Exception exc) {
                            Log.e("TAAAG", exc.toString());
                        }
                    }

                    @Override
                    protected void onError(Exception error) {
                        // On either error only the indicator stops, and the adapter is not
                        // refreshed.
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception exc) {
                        }
                    }

                    @Override
                    protected void onJsonError(APIError error) {
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception exc) {
                        }
                    }
                });
            }
        }
    }
}
