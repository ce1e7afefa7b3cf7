/*
 * Supplies one ProgramListFragment page per calendar day of the current user's current event,
 * titled with that day's date. init computes the page count once from the event's start and end
 * dates. Each page is given its position, the event id and the start date plus that many days.
 * registeredFragments mirrors the pages the pager currently holds: getItem and instantiateItem add
 * to it and destroyItem removes from it, so getFragment returns a live page or null.
 */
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

public class ProgramTabStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Stays 0 when no event is found, so the pager asks for no pages and the event is never
     * dereferenced in getItem or getPageTitle.
     */
    private int pageCount = 0;

    private Context context;
    private Event event;
    /**
     * Created only when an event exists; it maps page position to the fragment currently held by
     * the pager.
     */
    private SparseArray<ProgramListFragment> registeredFragments;

    public ProgramTabStatePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        event = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());

        init();
    }

    private void init() {
        if (event != null) {
            // Counts calendar days between the two dates' midnights, rounded so a daylight-saving
            // hour does not drop a day, then adds 1 to include the start day. For example, a start
            // at 20:00 on day 1 and an end at 08:00 on day 3 gives 2 + 1 = 3 pages.
            pageCount = (int) (Math.round((DateUtils.getDateTimestamp(event.getEndDate()) - DateUtils.getDateTimestamp(event.getStartDate())) / (1000 * 60 * 60 * 24.0)) + 1);
            registeredFragments = new SparseArray<>();
        }
    }

    @Override
    public Fragment getItem(int position) {
        ProgramListFragment programListFragment = new ProgramListFragment();
        programListFragment.setPosition(position);
        programListFragment.setEventId(event.getId());
        // Page n shows the event's start date plus n days, matching the title from getPageTitle.
        programListFragment.setDate(DateUtils.datePlusDays(event.getStartDate(), position));

        registeredFragments.put(position, programListFragment);

        return programListFragment;
    }

    /**
     * Also registers the pages that the pager restores from saved state without calling getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ProgramListFragment programListFragment = (ProgramListFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, programListFragment);
        return programListFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Keeps the map in step with the pager, so getFragment does not return a destroyed page.
        registeredFragments.remove(position);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is built from the same date as the page content, so tab and list always agree.
        Date date = DateUtils.datePlusDays(this.event.getStartDate(), position);
        return DateUtils.getStringForDate(date);
    }

    public ProgramListFragment getFragment(int position) {
        // SparseArray returns null for a position that is not currently instantiated.
        return registeredFragments.get(position);
    }
}
