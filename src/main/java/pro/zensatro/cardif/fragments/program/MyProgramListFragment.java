/*
 * Shows one event's personal program for a given date in a pull-to-refresh list, and opens a
 * speech's detail screen when a row is tapped. The host sets the event id and date through the
 * setters, which onResume reads to build a fresh adapter each time the fragment resumes. A swipe
 * starts a chain: events are fetched, then speeches, and only when the speech fetch completes is
 * the spinner stopped and update() run on the UI thread to reload the adapter and toggle the empty
 * placeholder. If the device is offline or a request fails, the spinner just stops and the list is
 * left as it was.
 */
package pro.zensatro.cardif.fragments.program;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Date;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.SpeechActivity;
import pro.zensatro.cardif.adapters.MyProgramListViewAdapter;
import pro.zensatro.cardif.fragments.interfaces.UpdateList;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

/**
 * The fragment passes itself to its adapter as the UpdateList, whose update() reloads the adapter
 * and resets the empty placeholder.
 */
public class MyProgramListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UpdateList {

    private int position;
    private int eventId;
    private Date date;
    private MyProgramListViewAdapter adapter;
    private ListView listViewProgram;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmpty;

    public MyProgramListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields set below are read later by onResume, the refresh callbacks and
        // update(), so they must be assigned here before any of those run.
        View view = inflater.inflate(R.layout.fragment_my_program_list, null);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewProgram = (ListView) view.findViewById(R.id.list_program);

        listViewProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent speechActivityIntent = new Intent(getActivity(), SpeechActivity.class);
                // The row id reported by the adapter is narrowed from long to int and sent as the
                // "id" extra that SpeechActivity is started with.
                speechActivityIntent.putExtra("id", (int) id);
                startActivity(speechActivityIntent);
            }
        });
        llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on every resume from the current eventId and date, replacing the
        // previous one. Values passed to setEventId and setDate therefore take effect at the next
        // resume.
        adapter = new MyProgramListViewAdapter(getActivity(), eventId, date, this);
        listViewProgram.setAdapter(adapter);
        // Moves the list to the row index the adapter reports as current, so the user does not
        // start at the top.
        listViewProgram.setSelection(adapter.getCurrentItem());
        checkEmpty();
    }

    /**
     * INVISIBLE hides the placeholder but keeps its space in the layout. With zero rows it is
     * shown. This relies on onResume having already created the adapter.
     */
    public void checkEmpty() {
        if (adapter.getCount() > 0) {
            llEmpty.setVisibility(View.INVISIBLE);
        } else {
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public void onRefresh() {
        // The spinner is also switched on from code here. Each exit of the chain below, whether
        // offline, failed or completed, switches it off again.
        swipeRefreshLayout.setRefreshing(true);
        loadEvents();
    }

    private void loadEvents() {
        // With no connection the spinner is stopped and nothing is requested, not even the
        // speeches.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The host activity is cast to BaseActivity, so this fragment only works inside one.
        // Speeches are requested only after the events request completes. Exceptions in the
        // callbacks are swallowed because the view may already be gone when they run.
        UnfoHTTPClient.getInstance().getEvents((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                try {
                    loadSpeeches();
                } catch (Exception ignore) {
                }
            }

            @Override
            protected void onError(Exception error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ignore) {
                }
            }

            @Override
            protected void onJsonError(APIError error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ignore) {
                }
            }
        });
    }

    private void loadSpeeches() {
        // Connectivity is checked again because it can change between the events request and this
        // one.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        UnfoHTTPClient.getInstance().getSpeeches((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                // Views are touched only on the UI thread. getActivity() is null once the fragment
                // is detached, and then there is nothing to update.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        // The spinner is stopped before the adapter reloads, so it stops even if
                        // the reload finds no rows.
                        update();
                    }
                });
            }

            @Override
            protected void onError(Exception error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ignore) {
                }
            }

            @Override
            protected void onJsonError(APIError error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ignore) {
                }
            }
        });
    }

    @Override
    public void update() {
        // The adapter is null until the first onResume, so an earlier call does nothing.
        if (adapter != null) {
            adapter.update();
            if (adapter.getCount() > 0) {
                llEmpty.setVisibility(View.INVISIBLE);
            } else {
                llEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
