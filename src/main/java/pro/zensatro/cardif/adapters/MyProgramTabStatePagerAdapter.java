package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.Date;

import pro.zensatro.cardif.fragments.program.MyProgramListFragment;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.DateUtils;

public class MyProgramTabStatePagerAdapter extends FragmentStatePagerAdapter {

    private Event event;

    private int pageCount = 0;
    private SparseArray<MyProgramListFragment> registeredFragments;

    public MyProgramTabStatePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        event = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());
        init();
    }

    /**
     * One page per calendar day of the event, counting both ends. The span between the two dates'
     * midnights is rounded to whole days of 86400000 ms, so a daylight-saving hour drops no day.
     * Example: an end 2 days after the start gives 3 pages; the same start and end gives 1.
     */
    private void init() {
        // With no current event, pageCount stays 0 and registeredFragments stays null. getItem and
        // getFragment both need a non-null event.
        if (event != null) {
            long difference = DateUtils.getDateTimestamp(event.getEndDate()) - DateUtils.getDateTimestamp(event.getStartDate());
            pageCount = (int) Math.round(difference / 86400000.0) + 1;

            registeredFragments = new SparseArray<MyProgramListFragment>();
        }
    }

    @Override
    public Fragment getItem(final int position) {
        MyProgramListFragment fragment = new MyProgramListFragment();
        // Page n shows the start date plus n days. getPageTitle uses the same offset, so titles
        // match content.
        fragment.setPosition(position);
        fragment.setEventId(event.getId());
        fragment.setDate(DateUtils.datePlusDays(event.getStartDate(), position));
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Also registers the pages that the pager restores from saved state without calling getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MyProgramListFragment fragment = (MyProgramListFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        registeredFragments.remove(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        Date date = DateUtils.datePlusDays(event.getStartDate(), position);
        return DateUtils.getStringForDate(date);
    }

    /**
     * Returns null for a position whose page was never created or has been destroyed.
     */
    public MyProgramListFragment getFragment(int position) {
        return registeredFragments.get(position);
    }
}
