package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.Date;

import pro.zensatro.cardif.fragments.program.ProgramListFragment;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.DateUtils;

/**
 * One page per event day, each showing a ProgramListFragment for that date.
 */
public class ProgramTabStatePagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount = 0;

    private Context context;
    private Event event;
    private SparseArray<ProgramListFragment> registeredFragments;

    public ProgramTabStatePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        event = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());

        init();
    }

    /**
     * With no current event, pageCount stays 0 and the pager creates no pages.
     */
    private void init() {
        if (event != null) {
            // Counts days by rounding the millisecond span to whole days (a day of 23 or 25 hours
            // at a clock change counts as one), then adds 1 to include the start day. For example,
            // a start at 09:00 on day 1 and an end at 18:00 on day 3 is 57 hours, so 2 + 1 = 3 pages.
            long days = Math.round((event.getEndDate().getTime() - event.getStartDate().getTime()) / (1000 * 60 * 60 * 24.0)) + 1;

            pageCount = (int) days;
            registeredFragments = new SparseArray<>();
        }
    }

    @Override
    public Fragment getItem(int position) {
        ProgramListFragment programListFragment = new ProgramListFragment();
        programListFragment.setPosition(position);
        programListFragment.setEventId(event.getId());
        programListFragment.setDate(DateUtils.datePlusDays(event.getStartDate(), position));

        // Only live fragments are kept, because destroyItem removes them. getFragment therefore
        // returns null for pages not currently created.
        registeredFragments.put(position, programListFragment);

        return programListFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        registeredFragments.remove(position);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Date date = DateUtils.datePlusDays(this.event.getStartDate(), position);
        return DateUtils.getStringForDate(date);
    }

    public ProgramListFragment getFragment(int position) {
        return registeredFragments.get(position);
    }
}
