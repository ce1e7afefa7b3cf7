/*
 * Lists event members in a pull-to-refresh list, with search and sort available from the options
 * menu. Members are fetched from the server when the view is created and on each pull. Only a
 * successful answer calls update on the list adapter; errors and the offline state just stop the
 * refresh spinner. Search text is held in the shared UnfoMemberSpeakerSearch instance, which is
 * cleared each time the view is created and written on every keystroke, and the adapter is told to
 * update after each change. The sort field holds the index chosen in a single-choice dialog and
 * hands it to the adapter.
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
import android.widget.ListView;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.MemberActivity;
import pro.zensatro.cardif.adapters.MembersListViewAdapter;
import pro.zensatro.cardif.models.filtersearch.UnfoMemberSpeakerSearch;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class MembersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listViewMembers;

    private MembersListViewAdapter membersListViewAdapter;
    /**
     * Index into the sort dialog's items: 0 is name, 1 is position and 2 is company. It also
     * preselects the current choice when the dialog reopens, and it starts at 0 again whenever the
     * fragment is recreated.
     */
    private int sort = 0;

    public MembersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built once per fragment instance, before any view exists, so the same adapter and its
        // rows are reattached whenever the view is recreated.
        membersListViewAdapter = new MembersListViewAdapter(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_members, null);
        setHasOptionsMenu(true);

        Toolbar topToolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) topToolBar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            topToolBar.removeView(spinnerHall);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewMembers = (ListView) rootView.findViewById(R.id.list_view_members);
        listViewMembers.setAdapter(membersListViewAdapter);
        listViewMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MemberActivity.class);
                // The row id comes from the adapter and is narrowed from long to int to become
                // MemberActivity's id extra.
                intent.putExtra("id", (int) id);
                startActivity(intent);
            }
        });

        loadEventUsers();

        // Drops any search text kept in the shared instance from an earlier visit, so the list is
        // not filtered by a query the search box no longer shows.
        UnfoMemberSpeakerSearch.getInstance(getActivity()).clear();

        return rootView;
    }

    private void loadEventUsers() {

        // When offline, nothing is fetched, and the spinner is stopped in case a pull started it.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
        } else {

            UnfoHTTPClient.getInstance().getEventUsers((BaseActivity) getActivity(), new VoidOperationCallback() {

                @Override
                protected void onCompleted() {
                    // Any exception thrown while updating the spinner or the adapter is swallowed,
                    // so nothing propagates out of the network callback.
                    try {
                        swipeRefreshLayout.setRefreshing(false);
                        // Only success refreshes the rows; the two error branches below leave the
                        // current list as it is and just stop the spinner.
                        membersListViewAdapter.update();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                protected void onError(Exception exception) {
                    try {
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                protected void onJsonError(APIError error) {
                    try {
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception ignored) {
                    }
                }
            }, false);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is switched on explicitly before loading. Each pull starts a new request,
        // because this screen keeps no busy flag.
        swipeRefreshLayout.setRefreshing(true);
        loadEventUsers();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.member_speaker, menu);

        //настройка search view
        SearchView search = null;
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            //получаем компонет view search в action bar
            search = (SearchView) searchItem.getActionView();
        }

        if (search != null) {
            EditText editTextSearch = (EditText) search.findViewById(R.id.search_src_text);
            editTextSearch.setBackgroundColor(getResources().getColor(R.color.ui_white));
            editTextSearch.setHintTextColor(getResources().getColor(R.color.ui_text_very_light_grey));
            editTextSearch.setTextColor(getResources().getColor(R.color.ui_search_view_text));
            editTextSearch.setHint(R.string.action_bar_search);

            // Both submit and every text change store the query and refresh the adapter, so the
            // list filters as the user types. Returning false leaves the SearchView's default
            // handling in place.
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    UnfoMemberSpeakerSearch.getInstance(getActivity()).setSearch(query);
                    membersListViewAdapter.update();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    UnfoMemberSpeakerSearch.getInstance(getActivity()).setSearch(newText);
                    membersListViewAdapter.update();
                    return false;
                }
            });

            // Storing an empty search restores the unfiltered list. Returning false lets the
            // SearchView clear its text and collapse as usual.
            search.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    UnfoMemberSpeakerSearch.getInstance(getActivity()).setSearch("");
                    membersListViewAdapter.update();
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
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {

        final String[] items = {
                getString(R.string.member_speaker_sort_name),
                getString(R.string.member_speaker_sort_position),
                getString(R.string.member_speaker_sort_company),
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.member_speaker_sort_by));
        // Preselects the current sort. For example, picking the third item, company, sets sort to
        // 2, passes 2 to the adapter and closes the dialog.
        builder.setSingleChoiceItems(items, sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                sort = item;
                membersListViewAdapter.setSort(sort);
                dialog.dismiss();
            }

        });
        builder.show();
    }
}
