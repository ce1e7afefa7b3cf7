/*
 * Shows the user's schedule for the current event as a pager of tabs, where each page index is
 * matched against a day offset from the event start. It adds a hall spinner to the activity's
 * shared toolbar and puts a search box and a filter button in the menu. The hall, search and
 * filter choices all live in the UnfoSpeechFilter singleton. Each change writes to that singleton,
 * then asks only the visible tab's list fragment to update; other tabs update when they are
 * selected. The first tab shown is today's day when it falls within the event. A page passed to
 * setPage before the view is created overrides it.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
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
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Date;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.FilterProgramMyScheduleActivity;
import pro.zensatro.cardif.adapters.HallSpinnerAdapter;
import pro.zensatro.cardif.adapters.MyProgramTabStatePagerAdapter;
import pro.zensatro.cardif.fragments.program.MyProgramListFragment;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.filtersearch.UnfoSpeechFilter;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.DateUtils;

public class MyProgramFragment extends Fragment {

    private MenuItem menuItemFilter;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;
    /**
     * Integer.MAX_VALUE means no page was requested. initPager reads this value, so setPage only
     * takes effect if called before onCreateView. For example, setPage(2) with four tabs opens the
     * third tab, while setPage(5) is ignored.
     */
    private int page = Integer.MAX_VALUE;
    private MyProgramTabStatePagerAdapter myProgramTabStatePagerAdapter;
    private Spinner spinnerHall;
    private HallSpinnerAdapter hallSpinnerAdapter;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_program, null);

        // Needed, or onCreateOptionsMenu is never called and the search and filter items do not
        // appear.
        setHasOptionsMenu(true);

        // The toolbar belongs to the activity and outlives this fragment, which is why the spinner
        // below is found by tag rather than assumed to be new.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Every time this view is created, the shared filter starts empty, so the menu then shows
        // the filter-off icon.
        UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).clear();

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        pagerTabStrip = (PagerTabStrip) view.findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.ui_white));
        pagerTabStrip.setTextColor(getResources().getColor(R.color.ui_white));

        initPager();

        // reuse the hall spinner in the toolbar, or replace stale spinners with a new one
        if (toolbar.findViewWithTag("spinner_hall") == null) {
            // After removeViewAt the later children shift down one index; the i-- makes the loop
            // recheck the same index so an adjacent spinner is not skipped.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof Spinner) {
                    toolbar.removeViewAt(i);
                    i--;
                }
            }

            spinnerHall = new Spinner(getActivity());
            spinnerHall.setTag("spinner_hall");
            toolbar.addView(spinnerHall);
        } else {
            spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        }

        if (spinnerHall != null) {
            spinnerHall.setBackgroundDrawable(null);

            hallSpinnerAdapter = new HallSpinnerAdapter(getActivity());
            spinnerHall.setAdapter(hallSpinnerAdapter);

            spinnerHall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's item id is stored as the hall number. Only the current tab
                    // reloads at once.
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setHall((int) id);
                    MyProgramListFragment myProgramListFragment = myProgramTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (myProgramListFragment != null) {
                        myProgramListFragment.update();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }


        return view;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // menuItemFilter stays null until onCreateOptionsMenu has run, which may come after
        // onResume; the catch covers that case. The icon is re-read here after returning from the
        // activity that the filter item opens.
        if (UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isClear()) {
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

        // Lets the pager refresh its pages, since the shared filter may have changed while this
        // screen was hidden.
        myProgramTabStatePagerAdapter.notifyDataSetChanged();

        try {
            hallSpinnerAdapter.update();
        } catch (Exception e) {
        }
    }

    private void initPager() {
        // The child fragment manager is used because the list pages are fragments nested inside
        // this one.
        myProgramTabStatePagerAdapter = new MyProgramTabStatePagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(myProgramTabStatePagerAdapter);
        // Only the current page and one neighbour on each side are kept alive, so getFragment can
        // return null; that is why each caller checks for null.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MyProgramListFragment myProgramListFragment = myProgramTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                if (myProgramListFragment != null) {
                    myProgramListFragment.update();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The start and end dates of the user's current event decide which tab opens first.
        Event event = Event.getEvent(UnfoUser.getInstance(getActivity()).getCurrentEvent());

        // set current page
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Today at local midnight, so it can equal a day date exactly.
        Date currentDate = calendar.getTime();


        // Inclusive on both ends; on any other day the pager stays on its first page.
        if (event.getStartDate().getTime() <= currentDate.getTime()
                && currentDate.getTime() <= event.getEndDate().getTime()) {
            // Example: start at midnight on day 1 and end at midnight on day 3 gives 172800000 /
            // 86400000 + 1 = 3 days. Rounding counts a day of 23 or 25 hours, at a clock change,
            // as one.
            int daysCount = (int) (Math.round((event.getEndDate().getTime() - event.getStartDate().getTime()) / 86400000.0) + 1);

            // The match must be exact, so a tab is chosen only when start plus i days lands on
            // this midnight. For example, with three days and today being the second, i = 1
            // selects the second tab.
            for (int i = 0; i < daysCount; i++) {
                Date date = DateUtils.datePlusDays(event.getStartDate(), i);
                if (date.getTime() == currentDate.getTime()) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }

        // This runs after the date search, so an explicit page wins over today's tab. It is
        // applied only if it is below the adapter's count.
        if (page != Integer.MAX_VALUE) {
            if (page < myProgramTabStatePagerAdapter.getCount()) {
                viewPager.setCurrentItem(page);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.program_my_schedule, menu);

        menuItemFilter = menu.findItem(R.id.action_filter);
        // Same rule as onResume: the icon shows whether any filter is set.
        if (UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isClear()) {
            menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
        } else {
            menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
        }


        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            // This is the SearchView's inner text field, restyled to match the white toolbar.
            EditText editTextSearch = (EditText) searchView.findViewById(R.id.search_src_text);
            editTextSearch.setBackgroundColor(getResources().getColor(R.color.ui_white));
            editTextSearch.setHintTextColor(getResources().getColor(R.color.ui_text_very_light_grey));
            editTextSearch.setTextColor(getResources().getColor(R.color.ui_search_view_text));
            editTextSearch.setHint(R.string.action_bar_search);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit and each keystroke both store the text and reload the visible tab.
                    // Returning false lets the SearchView keep its default handling.
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSearch(query);
                    MyProgramListFragment myProgramListFragment = myProgramTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (myProgramListFragment != null) myProgramListFragment.update();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSearch(newText);
                    MyProgramListFragment myProgramListFragment = myProgramTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (myProgramListFragment != null) myProgramListFragment.update();
                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search clears the stored text. Returning true tells the
                    // SearchView the close was handled, so it does not clear and dismiss the field
                    // itself.
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSearch("");
                    MyProgramListFragment myProgramListFragment = myProgramTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (myProgramListFragment != null) myProgramListFragment.update();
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
                // The new icon state is picked up in onResume when this screen returns.
                startActivity(new Intent(getActivity(), FilterProgramMyScheduleActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
