/*
 * Shows the speaker list in a pull-to-refresh ListView whose adapter is created once in onCreate
 * and reattached whenever the view is rebuilt. A refresh gesture calls loadSpeeches, which asks
 * UnfoHTTPClient for speeches. On completion it updates the adapter and recomputes the empty
 * placeholder on the UI thread. The options menu adds a search field and a sort action: each query
 * goes into the UnfoMemberSpeakerSearch instance before the adapter is updated, and the chosen
 * sort index goes to the adapter's setSort. Creating the view clears that search state first, and
 * tapping a row opens SpeakerActivity for the row's id.
 */
package pro.zensatro.cardif.fragments.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.SpeakerActivity;
import pro.zensatro.cardif.adapters.SpeakersListViewAdapter;
import pro.zensatro.cardif.models.filtersearch.UnfoMemberSpeakerSearch;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class SpeakersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SpeakersListViewAdapter speakersListViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listViewSpeakers;
    private LinearLayout llEmpty;

    /**
     * Index of the chosen sort option, in the dialog's order: 0 name, 1 position, 2 company. It
     * lives only in this fragment instance and preselects the dialog's choice.
     */
    private int sort = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built here rather than in onCreateView, so the same adapter, with whatever rows it
        // already holds, is reattached when the view is recreated.
        speakersListViewAdapter = new SpeakersListViewAdapter(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_speakers, null);

        // The hall spinner sits in the activity's toolbar, so it is found by its "spinner_hall"
        // tag and removed when present.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            toolbar.removeView(spinnerHall);
        }

        // Without this call onCreateOptionsMenu is not invoked, and the search and sort actions
        // would not appear.
        setHasOptionsMenu(true);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        listViewSpeakers = (ListView) rootView.findViewById(R.id.list_view_speakers);
        listViewSpeakers.setAdapter(speakersListViewAdapter);
        listViewSpeakers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent showIntent = new Intent(getActivity(),
                        SpeakerActivity.class);
                // The id is the adapter's item id for the tapped row, narrowed from long to int
                // for the "id" extra.
                showIntent.putExtra("id", (int)id);
                startActivity(showIntent);
            }
        });

        // Search state is reset each time the view is created, so a query typed on an earlier
        // visit no longer applies.
        UnfoMemberSpeakerSearch.getInstance(getActivity()).clear();

        llEmpty = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        // The placeholder reflects whatever the adapter already holds, so on a first visit with an
        // empty adapter it stays visible until a refresh completes.
        if (speakersListViewAdapter.getCount() == 0){
            llEmpty.setVisibility(View.VISIBLE);
        }else{
            llEmpty.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Every exit from loadSpeeches switches this indicator off again, including the offline
        // early return and both error callbacks.
        swipeRefreshLayout.setRefreshing(true);
        loadSpeeches();
    }
    private void loadSpeeches() {
        // When offline, no request is made and the indicator is stopped at once.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        UnfoHTTPClient.getInstance().getSpeeches((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                // View changes from the network callback are posted to the UI thread, unless the
                // fragment has left its activity meanwhile.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                            // The adapter is updated before it is counted, so the placeholder
                            // decision uses the freshly loaded rows.
                            speakersListViewAdapter.update();
                            if (speakersListViewAdapter.getCount() > 0) {
                                llEmpty.setVisibility(View.INVISIBLE);
                            } else {
                                llEmpty.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }

            @Override
            protected void onError(Exception error) {
                // On a failure only the indicator is stopped, and the adapter and placeholder keep
                // their previous state.
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch(Exception exception) {

                }
            }

            @Override
            protected void onJsonError(APIError error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception exception) {

                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.member_speaker, menu);
        // Both the menu item and its action view are null-checked, so a menu without the search
        // action skips the styling and listeners.
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = null;
        if (item != null)
            searchView = (SearchView) item.getActionView();
        if (searchView != null) {
            // The support SearchView's inner text field is found by its id and restyled with a
            // white background, a light grey hint and its own text colour.
            EditText editTextSearch = (EditText) searchView.findViewById(R.id.search_src_text);
            editTextSearch.setBackgroundColor(getResources().getColor(R.color.ui_white));
            editTextSearch.setHintTextColor(getResources().getColor(R.color.ui_text_very_light_grey));
            editTextSearch.setTextColor(getResources().getColor(R.color.ui_search_view_text));
            editTextSearch.setHint(R.string.action_bar_search);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    UnfoMemberSpeakerSearch.getInstance(getActivity()).setSearch(query);
                    speakersListViewAdapter.update();

                    // Filtering runs on every keystroke as well as on submit. Returning false lets
                    // SearchView still carry out its default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    UnfoMemberSpeakerSearch.getInstance(getActivity()).setSearch(newText);
                    speakersListViewAdapter.update();

                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    UnfoMemberSpeakerSearch.getInstance(getActivity()).setSearch("");
                    speakersListViewAdapter.update();
                    // After the stored query is emptied, returning false keeps SearchView's
                    // default close behaviour of clearing and collapsing the field.
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortDialog();
                break;
        }

        // The sort case also falls through to this call, so its result is whatever the superclass
        // returns.
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {
        String[] items = new String[] {
                getString(R.string.member_speaker_sort_name),
                getString(R.string.member_speaker_sort_position),
                getString(R.string.member_speaker_sort_company)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.member_speaker_sort_by));
        // Picking an item stores its index, passes it to the adapter and closes the dialog. For
        // example, choosing "company" sets sort to 2.
        builder.setSingleChoiceItems(items, sort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                sort = item;
                speakersListViewAdapter.setSort(sort);

                dialog.dismiss();
            }
        });
        builder.show();
    }
}
