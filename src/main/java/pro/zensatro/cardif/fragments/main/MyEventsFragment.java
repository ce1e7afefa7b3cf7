/*
 * Shows the user's events in tabs backed by a pager, with a search box and a link to a filter
 * screen. Both the search and the filter live in the shared UnfoEventFilter instance. The view
 * clears that instance on creation, and the search box writes to it and calls update on the pager
 * adapter. The filter screen is opened with startActivity, so its changes are picked up in
 * onResume. onResume switches the filter icon between off and on according to the filter's isClear
 * state, then tells the adapter its data changed.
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

public class MyEventsFragment extends Fragment {

    private TabHost tabHost;
    private ViewPager viewPager;
    private EventsTabStatePagerAdapter eventsTabStatePagerAdapter;
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu has been built. The catch blocks in
     * onResume absorb that case.
     */
    private MenuItem menuItemFilter;

    public MyEventsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_events, null);

        setHasOptionsMenu(true);

        Toolbar topToolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) topToolBar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            topToolBar.removeView(spinnerHall);
        }

        // Starts each visit with no search and no filter applied.
        UnfoEventFilter.getInstance(getActivity()).clear();

        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        initPager();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; the filter screen is started without a request code, so
        // its result never arrives here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The icon shows whether any filter is set. If the menu is not built yet, menuItemFilter
        // is null and the catch swallows the failure.
        if (UnfoEventFilter.getInstance(getActivity()).isClear()) {
            try {
                menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
            } catch (Exception ignored) {

            }
        } else {
            try {
                menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
            } catch (Exception ignored) {

            }
        }

        //перезагружаем таб лист вью
        eventsTabStatePagerAdapter.notifyDataSetChanged();
    }

    private void initPager() {

        // A TabHost found by id must be set up before any tab can be added to it.
        tabHost.setup();

        eventsTabStatePagerAdapter = new EventsTabStatePagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager, true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.events_my_events, menu);

        menuItemFilter = menu.findItem(R.id.action_filter);
        // Makes the same icon choice as onResume, done here once the menu item exists.
        if (UnfoEventFilter.getInstance(getActivity()).isClear()) {
            menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
        } else {
            menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
        }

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

            // Every keystroke and every submit store the query in the shared filter, then call
            // update on the pager adapter.
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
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

            // Clears the search and refreshes. Returning true marks the close as handled, so the
            // SearchView skips its default clearing and collapsing.
            search.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    UnfoEventFilter.getInstance(getActivity()).setSearch("");
                    eventsTabStatePagerAdapter.update();
                    return true;
                }
            });

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                // Opened without a request code. On return, onResume refreshes the icon and the
                // tabs from the shared filter.
                startActivity(new Intent(getActivity(), FilterEventsMyEventsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
