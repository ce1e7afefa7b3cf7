/*
 * Lists one event's program for a date in a pull-to-refresh list, opens a speech on tap, and posts
 * a SpeechesUpdatedEvent on EventBus whenever update() runs. The host supplies eventId and date
 * through the setters. The adapter is created on the first resume that has a date, and later
 * resumes only refresh it. A swipe requests events and speeches from the server. When a speech
 * request completes, the spinner stops and update() reloads the adapter, resets the empty
 * placeholder, and scrolls to the first current item unless a speech filter is set. Login results
 * requested by the adapter come back through onActivityResult and are handed to it.
 */
package pro.zensatro.cardif.fragments.program;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.SpeechActivity;
import pro.zensatro.cardif.adapters.ProgramListViewAdapter;
import pro.zensatro.cardif.fragments.interfaces.UpdateList;
import pro.zensatro.cardif.models.filtersearch.UnfoSpeechFilter;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class ProgramListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UpdateList {

    private int position;
    private int eventId;
    private Date date;
    private TextView emptyTextView;
    private ProgramListViewAdapter adapter;
    private ListView listViewProgram;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmpty;

    public ProgramListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_list, null);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewProgram = (ListView) view.findViewById(R.id.list_program);

        listViewProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent speechActivityIntent = new Intent(getActivity(), SpeechActivity.class);
                speechActivityIntent.putExtra("id", (int) id);
                ProgramListFragment.this.startActivity(speechActivityIntent);
            }
        });
        llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);
        emptyTextView = (TextView) llEmpty.findViewById(R.id.program_empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is created once and then reused. While no date has been set, none is created
        // and the list and placeholder stay untouched, until a resume that follows setDate.
        if (adapter == null) {
            if (date != null) {
                adapter = new ProgramListViewAdapter(getActivity(), eventId, date);
                listViewProgram.setAdapter(adapter);
                // Scrolling happens only when the adapter is created, so later resumes keep the
                // user's scroll position.
                scrollToFirstCurrentItem();
            }
        } else {
            // On returning from another screen, such as SpeechActivity, the existing adapter
            // reloads its data instead of being rebuilt.
            adapter.update();
        }
        if (adapter != null) {
            // The adapter is null here only when no date has been set, so the placeholder is left
            // alone in that case.
            updateEmptyView();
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
        // The spinner is switched on from code. The offline checks and every failure callback
        // switch it off, and a completed speech request switches it off on the UI thread.
        swipeRefreshLayout.setRefreshing(true);
        loadEvents();
        loadSpeeches();
    }

    private void loadEvents() {
        // With no connection the spinner is stopped, and loadSpeeches then hits the same check and
        // returns at once, so no request is sent.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            loadSpeeches();
            return;
        }

        // The host activity is cast to BaseActivity, so this fragment only works inside one. Once
        // the events request completes, speeches are fetched so that the list reflects both.
        UnfoHTTPClient.getInstance().getEvents((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                // A fragment that has left its activity meanwhile has nothing to reload.
                if (getActivity() == null) {
                    return;
                }
                try {
                    loadSpeeches();
                } catch (Exception ignore) {
                } finally {
                    loadSpeeches();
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
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        UnfoHTTPClient.getInstance().getSpeeches((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                // If the fragment has been detached, getActivity() returns null and the resulting
                // exception is caught, so the list update is skipped.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            update();
                        }
                    });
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

    @Override
    public void update() {
        if (adapter != null) {
            // The pattern gives month/day/year with a 24-hour time, and is used only to log the
            // fragment's date.
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            Log.e("FRAGMENT DATE", df.format(date));

            // The adapter reloads first, so that the count checked by the placeholder logic below
            // reflects the new data.
            adapter.update();
            updateEmptyView();
            if (adapter.getCount() > 0) {
                llEmpty.setVisibility(View.INVISIBLE);
            } else {
                llEmpty.setVisibility(View.VISIBLE);
            }
            // The filter comes from the application-wide singleton. A hall, place or section of 0
            // and an empty search string together mean that no criterion is set.
            UnfoSpeechFilter filter = UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext());

            // only jump to the current item when no filter is applied
            if (filter.getHall() == 0 && filter.getPlace() == 0 && filter.getSection() == 0 && "".equals(filter.getSearch())) {
                scrollToFirstCurrentItem();
            }
        }

        // This is posted on every call, even while the adapter is still null, so subscribers are
        // notified of each completed refresh.
        EventBus.getDefault().post(new SpeechesUpdatedEvent());
    }

    public void scrollToFirstCurrentItem() {
        // A negative index means the adapter has no current item, and the list then keeps its
        // position. For example, -1 skips setSelection. Callers must make sure the adapter exists.
        int firstCurrentItem = adapter.getFirstCurrentItem();
        if (firstCurrentItem >= 0) {
            listViewProgram.setSelection(firstCurrentItem);
        }
    }

    private void updateEmptyView() {
        // INVISIBLE keeps the placeholder's space in the layout. It becomes visible only when the
        // adapter has zero rows.
        if (adapter.getCount() > 0) {
            llEmpty.setVisibility(View.INVISIBLE);
        } else {
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the adapter's REQUEST_LOGIN with RESULT_OK is forwarded to the adapter. Every other
        // result is ignored.
        if (requestCode == ProgramListViewAdapter.REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            // Before the adapter exists, because no date has been set yet, a login result has no
            // receiver and is dropped.
            if (adapter != null) {
                adapter.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
