/*
 * Builds the program screen: a ViewPager of day pages under a PagerTabStrip, a hall spinner placed
 * in the activity's toolbar, and a search view and filter button in the options menu. The spinner,
 * the search view and the search close button write into the shared UnfoSpeechFilter singleton and
 * then ask the visible page to update, so the filter state lives in that singleton rather than in
 * this fragment. onCreateView clears the filter, builds the pager through initPager and then
 * installs or reuses the spinner. onResume refreshes the filter icon, the pager and the hall list.
 * setPage only has an effect if it is called before onCreateView and today falls outside the
 * event's dates.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import pro.zensatro.cardif.adapters.ProgramTabStatePagerAdapter;
import pro.zensatro.cardif.fragments.program.ProgramListFragment;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.filtersearch.UnfoSpeechFilter;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.DateUtils;

public class ProgramFragment
    extends Fragment
{
    /**
     * The activity's toolbar, which other fragments also use; this fragment blanks its title and
     * adds the hall spinner to it.
     */
    private Toolbar                 toolbar;
    /**
     * Tagged "spinner_hall" so that a later view of this fragment can reuse it and other fragments
     * can find it and remove it.
     */
    private Spinner                 spinnerHall;

    /**
     * Hands out pages by position through getFragment, which can return null for a page not yet
     * created, so every update call checks for null first.
     */
    private ProgramTabStatePagerAdapter programTabStatePagerAdapter;
    private ViewPager               viewPager;
    private PagerTabStrip           pagerTabStrip;

    /**
     * Null until onCreateOptionsMenu runs, and onResume may run before that.
     */
    private MenuItem                menuItemFilter;
    /**
     * The tab to open when today is outside the event; Integer.MAX_VALUE means none was set.
     */
    private int                     page = Integer.MAX_VALUE;

    private HallSpinnerAdapter hallSpinnerAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_program, null);

        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        //customize action bar
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Resets the shared filter before any page is built, so the pages and the filter icon
        // start from its cleared state on each new view.
        UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).clear();

        //Tab adapter component
        viewPager = (ViewPager) v.findViewById(R.id.pager);

        pagerTabStrip = (PagerTabStrip) v.findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.ui_white));
        pagerTabStrip.setTextColor(getResources().getColor(R.color.ui_white));

        // initPager needs viewPager, so it must run after the lookup above.
        initPager();

        // The toolbar outlives this view, so a tagged spinner from an earlier view is reused;
        // otherwise every untagged Spinner child is removed first, so only one spinner is left in
        // the toolbar.
        if(toolbar.findViewWithTag("spinner_hall") == null)
        {
            for(int turn = 0; turn < toolbar.getChildCount(); ++turn)
            {
                if(toolbar.getChildAt(turn) instanceof Spinner)
                {
                    toolbar.removeViewAt(turn);
                    // Removing a child shifts the later ones down by one, and stepping back keeps
                    // the next child from being skipped. For example, with children [title,
                    // spinner, spinner], removing index 1 moves the second spinner to index 1, and
                    // --turn makes the loop test index 1 again.
                    --turn;
                }
            }

            spinnerHall = new Spinner(getActivity());
            spinnerHall.setTag("spinner_hall");
            toolbar.addView(spinnerHall);
        } else
        {
            spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        }

        if(spinnerHall != null)
        {
            spinnerHall.setBackgroundDrawable(null);
            // A new adapter and listener are set on each view creation, even when the spinner is
            // reused, and they replace the old ones.
            hallSpinnerAdapter = new HallSpinnerAdapter(getActivity());
            spinnerHall.setAdapter(hallSpinnerAdapter);
            spinnerHall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    UnfoSpeechFilter filterSpeech = UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext());
                    // The item id, not the position, is taken as the hall id and narrowed to int.
                    filterSpeech
                        .setHall((int) id);
                    // Only the visible page is refreshed; other pages pick up the new hall in
                    // onPageSelected when they are shown.
                    ProgramListFragment fragment = programTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if(fragment != null)
                    {
                        fragment.update();
                    }
                    Log.e("SELECTED", "HALL ID: " + Long.toString(id));

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }

        return v;
    }

    /**
     * Only initPager reads this value, so it must be set before onCreateView, and it is ignored
     * when today lies within the event.
     */
    public void setPage(int page)
    {
        this.page = page;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The filter may have changed while the filter activity was open, so the icon is chosen
        // again from whether the filter is clear.
        if (UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isClear())
        {
            try
            {
                // If the menu is not yet created, menuItemFilter is null, the catch absorbs the
                // exception, and onCreateOptionsMenu sets the icon later.
                menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
            } catch (Exception e)
            {
            }

        } else
        {
            try
            {
                menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
            } catch (Exception e)
            {
            }
        }

        // Makes the pager ask again for its pages after the fragment comes back to the front.
        programTabStatePagerAdapter
            .notifyDataSetChanged();
        try
        {
            hallSpinnerAdapter.update();
        } catch(Exception e)
        {
        }
    }

    private void initPager()
    {
        // Uses the child fragment manager so the pages belong to this fragment, which is why
        // onActivityResult forwards results to its children.
        programTabStatePagerAdapter = new ProgramTabStatePagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(programTabStatePagerAdapter);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // A page refreshes when it becomes current, so filter changes made while another
                // page was shown reach it.
                ProgramListFragment fragment = programTabStatePagerAdapter.getFragment(position);
                if (fragment != null)
                {
                    fragment.update();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // The user's current event; its start and end dates decide which tab opens.
        Event event = Event.getEvent(UnfoUser.getInstance(getActivity()).getCurrentEvent());

        // Takes today at local midnight, so it can be compared to the millisecond with the dates
        // derived from the event start.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date today = calendar.getTime();


        // Both ends are inclusive, so today equal to the start or to the end counts as within the
        // event.
        if (event.getStartDate().getTime() <= today.getTime() && today.getTime() <= event.getEndDate().getTime())

        {
            long span = event.getEndDate().getTime() - event.getStartDate().getTime();
            // This counts the days inclusively: 86,400,000 ms per day, plus 1 for the start day.
            // For example, a start on the 10th and an end on the 12th, both at midnight, gives 2 +
            // 1 = 3 days. The span is rounded to whole days, so a day of 23 or 25 hours, at a clock
            // change, counts as one.
            int days = (int) (Math.round(span / (1000 * 60 * 60 * 24.0)) + 1);

            // Walks the days from the start, and the first day equal to today selects pager
            // position i. For example, with a start on the 10th and today the 12th, i = 2 matches
            // and tab 2 opens. With no exact match, the pager stays where it is.
            for(int i = 0; i < days; i++)
            {
                Date date = DateUtils.datePlusDays(event.getStartDate(), i);

                if(date.getTime() == today.getTime())

                {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        } else
        {
            // Outside the event, the page given to setPage is used only if it was set and is below
            // the adapter's count; otherwise the pager stays on its first page.
            if(page != Integer.MAX_VALUE && page < programTabStatePagerAdapter.getCount())
            {
                viewPager.setCurrentItem(page);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater)
    {
        inflater.inflate(R.menu.program_my_schedule, menu);

        // Kept so onResume can change the icon later.
        menuItemFilter = menu.findItem(R.id.action_filter);

        if(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isClear())
        {
            menuItemFilter.setIcon(R.drawable.ic_action_filter_off);
        } else
        {
            menuItemFilter.setIcon(R.drawable.ic_action_filter_on);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = null;

        // If the menu has no search item, all search setup is skipped.
        if(searchItem != null)
        {
            searchView = (SearchView) searchItem.getActionView();
        }

        if(searchView != null)
        {
            // search_src_text is the support SearchView's own text field, styled here directly.
            EditText editTextSearch = (EditText) searchView.findViewById(R.id.search_src_text);
            editTextSearch.setBackgroundColor(getResources().getColor(R.color.ui_white));
            editTextSearch.setHintTextColor(getResources().getColor(R.color.ui_text_very_light_grey));
            editTextSearch.setTextColor(getResources().getColor(R.color.ui_search_view_text));
            editTextSearch.setHint(R.string.action_bar_search);


            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    //Here u can get the value "query" which is entered in the search box.
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSearch(query);
                    // Refreshes only the visible page; other pages read the stored query when they
                    // are selected.
                    ProgramListFragment fragment = programTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (fragment != null)
                    {
                        fragment.update();
                    }
                    // Returning false leaves the SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Each keystroke stores the text and refreshes the page, so the list follows
                    // the typing.
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSearch(newText);
                    ProgramListFragment fragment = programTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (fragment != null)
                    {
                        fragment.update();
                    }
                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener()
            {
                @Override
                public boolean onClose()
                {
                    // Closing the search stores an empty query, so the search no longer narrows
                    // the list.
                    UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSearch("");
                    ProgramListFragment fragment = programTabStatePagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (fragment != null)
                    {
                        fragment.update();
                    }
                    // Returning true tells SearchView that the close is handled here and stops its
                    // default clearing and collapsing.
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_filter:
            {
                // Opens the filter screen; when it closes, onResume checks the shared filter again
                // and sets the icon.
                startActivity(new Intent(getActivity(), FilterProgramMyScheduleActivity.class));
            }
        }

        // The super result is returned for every item, including the filter item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The activity hands a login result to its own fragments; the day pages, whose adapter
        // waits for it, are this fragment's.
        for(Fragment page : getChildFragmentManager().getFragments())
        {
            // Each child page gets the request code, result code and data unchanged.
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
