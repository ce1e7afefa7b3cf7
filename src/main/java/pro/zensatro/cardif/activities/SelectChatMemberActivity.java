/*
 * Lets the user pick an event participant to chat with, using a list backed by
 * MembersListViewAdapter. The list is fetched from the server on creation and on each
 * swipe-to-refresh, and it is filtered locally through the shared UnfoMemberSpeakerSearch query,
 * which the toolbar search view sets as text is typed. Every adapter update is followed by
 * removeMineItem, so that pairing must be kept when adding new refresh points. Tapping a row opens
 * ChatRoomActivity for that row's id, marks the chat with that user as read, and closes the
 * picker.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.adapters.MembersListViewAdapter;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.filtersearch.UnfoMemberSpeakerSearch;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class SelectChatMemberActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private ListView listViewMembers;
    private MembersListViewAdapter membersListViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int sort = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As on the members and speakers screens: a query left from an earlier visit would
        // otherwise filter this list while its search field is empty.
        UnfoMemberSpeakerSearch.getInstance(this).clear();
        membersListViewAdapter = new MembersListViewAdapter(this);
        // Applied once to the freshly built adapter, before the first server load completes.
        membersListViewAdapter.removeMineItem();

        //Убираем спинер зала на экране выбора участника для чата
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner)toolbar.findViewWithTag("spinner_hall");
        // findViewWithTag returns null when the toolbar has no child with that tag, in which case
        // nothing is removed.
        if (spinnerHall != null){
            toolbar.removeView(spinnerHall);
        }

        setTitle(getString(R.string.action_bar_chat));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewMembers = (ListView) findViewById(R.id.list_view_members);
        listViewMembers.setAdapter(membersListViewAdapter);
        listViewMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's row id is used as the chatmate id; the cast to int keeps only its
                // low 32 bits.
                Intent intent = new Intent(SelectChatMemberActivity.this, ChatRoomActivity.class);
                // If a ChatRoomActivity is already in the task, the activities above it are
                // cleared and that instance is reused instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("chatmateId", (int) id);
                startActivity(intent);
                // Marks messages from the chosen user as read, then finish removes the picker, so
                // going back from the chat does not return here.
                Chat.readAll(SelectChatMemberActivity.this, (int) id);
                finish();
            }
        });
        loadEventUsers();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_select_chat_member;
    }

    /**
     * Turns the refresh indicator off on every path, including offline, because onRefresh turns it
     * on before calling here. Only a successful load rebuilds the list.
     */
    private void loadEventUsers() {
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        UnfoHTTPClient.getInstance().getEventUsers(this, new VoidOperationCallback() {

            @Override
            protected void onError(Exception ex) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ignored) {
                }
            }

            @Override
            protected void onJsonError(APIError apiError) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ignored) {
                }
            }

            @Override
            protected void onCompleted() {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    // The indicator is stopped first, so it is cleared even if rebuilding the list
                    // throws.
                    membersListViewAdapter.update();
                    membersListViewAdapter.removeMineItem();
                } catch (Exception ex) {
                }
            }
        }, false);
    }

    @Override
    public void onRefresh() {
        // Set explicitly so the indicator shows for the whole request; loadEventUsers turns it off
        // on every path.
        swipeRefreshLayout.setRefreshing(true);
        loadEventUsers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_members, menu);

        SearchView searchView = null;
        final MenuItem searchItem = menu.findItem(R.id.action_search_member);
        // Either the menu item or its action view may be missing, and the styling and listeners
        // are skipped in that case.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // search_src_text is the SearchView's own text field; it is restyled directly to set
            // its background, hint and text colours.
            EditText editTextSearch = (EditText) searchView.findViewById(R.id.search_src_text);
            editTextSearch.setBackgroundColor(getResources().getColor(R.color.ui_white));
            editTextSearch.setHintTextColor(getResources().getColor(R.color.ui_text_very_light_grey));
            editTextSearch.setTextColor(getResources().getColor(R.color.ui_search_view_text));
            editTextSearch.setHint(R.string.action_bar_search);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting applies the same local filter as typing; returning false leaves
                    // the SearchView's default submit handling in place.
                    UnfoMemberSpeakerSearch.getInstance(SelectChatMemberActivity.this).setSearch(query);
                    membersListViewAdapter.update();
                    membersListViewAdapter.removeMineItem();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    //Пока только локальный поиск
                    UnfoMemberSpeakerSearch.getInstance(SelectChatMemberActivity.this).setSearch(newText);
                    membersListViewAdapter.update();
                    membersListViewAdapter.removeMineItem();
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search view resets the shared query to empty and rebuilds the
                    // list with it. Returning false lets the SearchView carry out its normal
                    // clear-and-collapse.
                    UnfoMemberSpeakerSearch.getInstance(SelectChatMemberActivity.this).setSearch("");
                    membersListViewAdapter.update();
                    membersListViewAdapter.removeMineItem();
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }
}
