/*
 * Lists chats in a pull-to-refresh list with an empty-state layout, opens a chat room when a row
 * is tapped, and has a menu action to start a new chat. The adapter is created on the first load
 * and after that is refreshed in place through its update method. Reloads come from view creation,
 * from a swipe, and from a bus event saying all chats changed, while a single-chat event updates
 * just that chat in the adapter. The fragment is registered on the default EventBus only between
 * onStart and onStop, so events posted outside that window are not received.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.ChatRoomActivity;
import pro.zensatro.cardif.activities.SelectChatMemberActivity;
import pro.zensatro.cardif.adapters.ChatsListViewAdapter;
import pro.zensatro.cardif.events.ChatUpdatedEvent;
import pro.zensatro.cardif.events.ChatsUpdatedEvent;
import pro.zensatro.cardif.models.Chat;

public class ChatsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ChatsListViewAdapter chatsListViewAdapter;
    private ListView listViewChats;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmpty;
    private MenuItem menuItemNewChat;
    private final Object lock = new Object();
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_chats, null);
        //region Убрать спинер из Thoolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinner != null) toolbar.removeView(spinner);
        //endregion
        //region указание что фрагмент использует меню
        setHasOptionsMenu(true);
        //endregion
        //region Отображать заглушку, если нет чатов
        llEmpty = (LinearLayout) viewGroup.findViewById(R.id.llEmpty);
        //endregion
        //region свайп вниз для обновления
        swipeRefreshLayout = (SwipeRefreshLayout) viewGroup.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        //endregion
        //region Initialize ListView
        listViewChats = (ListView) viewGroup.findViewById(R.id.list_view_chats);
        listViewChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ChatRoomActivity.class);
                // The row id is passed as the chatmate id. Chat.readAll is then called for that id
                // and the adapter is refreshed, so the list shows the change without waiting for
                // an event.
                intent.putExtra("chatmateId", (int) id);
                getContext().startActivity(intent);
                Chat.readAll(getContext(), (int) id);
                chatsListViewAdapter.update();
            }
        });
        //endregion
        //region заполнение списка чатов
        loadChats();
        //endregion
        return viewGroup;
    }

    private void loadChats() {
        try {
            // The first call creates and binds the adapter; later calls reuse it and call update
            // instead of rebinding.
            if (chatsListViewAdapter == null) {
                chatsListViewAdapter = new ChatsListViewAdapter(getActivity());
                listViewChats.setAdapter(chatsListViewAdapter);
            } else {
                chatsListViewAdapter.update();
            }
            // The indicator is switched off as soon as the adapter call returns, and the catch
            // does the same on an exception, so a swipe never leaves it spinning.
            swipeRefreshLayout.setRefreshing(false);
            if (chatsListViewAdapter.getCount() > 0) {
                llEmpty.setVisibility(View.INVISIBLE);
            } else {
                llEmpty.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadChats();
    }

    //region заполнение меню
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chats, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion

    //region обработка нажатий на пункты меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_chat:
                // Only the new-chat action is handled here; every item, handled or not, is still
                // passed on to the superclass.
                startActivity(new Intent(getActivity(), SelectChatMemberActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    @Subscribe
    public void onChatUpdateEvent(ChatsUpdatedEvent event) {
        // A ChatsUpdatedEvent triggers a full reload through the same path as a swipe.
        loadChats();
    }

    /**
     * No thread mode is given, so EventBus calls these handlers on the posting thread; because
     * they touch views, the events need to be posted from the main thread.
     */
    @Subscribe
    public void onChatUpdateEvent(ChatUpdatedEvent event) {
        // A single changed chat is merged into the existing adapter; before the first load there
        // is no adapter yet, and the event is ignored.
        if(chatsListViewAdapter != null)
            chatsListViewAdapter.updateChat(event.getChat());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each register here is paired with one unregister in onStop, so both @Subscribe methods
        // are delivered to only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
