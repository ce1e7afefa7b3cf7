/*
 * Hosts the events screen: a TabHost paired with a ViewPager whose tab pages come from
 * EventsTabStatePagerAdapter, plus a filter action and a search field in the options menu. All
 * criteria live in the shared UnfoEventFilter instance. It is cleared whenever the view is
 * created, written by the search field, and edited in a separate filter activity. After each
 * change the pager adapter is told to refresh. On resume the filter icon is switched between its
 * on and off drawables according to what isClear reports.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.FilterEventsMyEventsActivity;
import pro.zensatro.cardif.adapters.EventsTabStatePagerAdapter;
import pro.zensatro.cardif.models.filtersearch.UnfoEventFilter;

/**
 * Фрагмент отображения и поиска мероприятий
 */
public class EventsFragment extends Fragment {
    private TabHost tabHost;
    private ViewPager viewPager;
    private EventsTabStatePagerAdapter eventsTabStatePagerAdapter;
    private MenuItem menuItemFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_events, null);
        //region указание что фрагмент использует меню
        setHasOptionsMenu(true);
        //region Убрать спинер из Thoolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinner != null) toolbar.removeView(spinner);
        //endregion
        //endregion
        //region сброс всех установок фильтра при добавлении фрагмента
        UnfoEventFilter.getInstance(getActivity()).clear();
        //endregion
        //region создание вкладок и адаптера вкладок
        tabHost = (TabHost) viewGroup.findViewById(android.R.id.tabhost);
        viewPager = (ViewPager) viewGroup.findViewById(R.id.pager);
        initPager();
        //endregion
        return viewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();
        //region задание состояния иконки меню "Фильтр"
        if (UnfoEventFilter.getInstance(getActivity()).isClear()) {
            // menuItemFilter is assigned only in onCreateOptionsMenu. Until then it is null, the
            // resulting exception is caught, and that method sets the initial icon itself.
            try {
                menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
            } catch (Exception e) {
            }
        } else {
            try {
                menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
            } catch (Exception e) {
            }
        }
        //endregion
        eventsTabStatePagerAdapter.notifyDataSetChanged();
    }

    private void initPager() {
        // TabHost requires setup before any tab is added when the host comes from a layout, so
        // setup runs before the adapter is given tabHost; the final false is passed to the adapter
        // as is.
        tabHost.setup();
        eventsTabStatePagerAdapter = new EventsTabStatePagerAdapter(
                getChildFragmentManager(), getActivity(), tabHost, viewPager, false);
    }

    //region заполнение меню
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.events_my_events, menu);
        // The filter item is kept in a field so that onResume can switch its icon later.
        menuItemFilter = menu.findItem(R.id.action_filter);
        //region задание состояния иконки меню "Фильтр"
        if (UnfoEventFilter.getInstance(getActivity()).isClear())
            menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
        else menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
        //endregion
        //region настройки поиска
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = null;
        // The search item or its action view may be absent, in which case all search styling and
        // listeners are skipped.
        if (searchItem != null) searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // The inner text field is reached through the search_src_text id so that its
            // background, hint and text colours can be changed.
            EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
            txtSearch.setBackgroundColor(getResources().getColor(R.color.ui_white));
            txtSearch.setHintTextColor(getResources().getColor(R.color.ui_text_very_light_grey));
            txtSearch.setTextColor(getResources().getColor(R.color.ui_search_view_text));
            txtSearch.setHint(R.string.action_bar_search);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit and every keystroke both write the query to the shared filter and
                    // refresh the tabs; returning false lets the SearchView run its own default
                    // handling as well.
                    UnfoEventFilter.getInstance(getActivity()).setSearch(query);
                    eventsTabStatePagerAdapter.update();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    UnfoEventFilter.getInstance(getActivity()).setSearch(newText);
                    eventsTabStatePagerAdapter.update();
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing resets the search to the empty string and refreshes the tabs;
                    // returning true tells the SearchView the close was handled, which replaces
                    // its default clear-and-dismiss behaviour.
                    UnfoEventFilter.getInstance(getActivity()).setSearch("");
                    eventsTabStatePagerAdapter.update();
                    return true;
                }
            });
        }
        //endregion
        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion

    //region обработка нажатий на пункты меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                // The filter activity edits the same UnfoEventFilter instance, and the result
                // shows up through onResume when the user returns.
                startActivity(new Intent(getActivity(), FilterEventsMyEventsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

}
