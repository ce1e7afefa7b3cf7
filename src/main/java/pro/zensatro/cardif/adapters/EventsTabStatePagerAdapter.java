/*
 * Keeps a two-tab TabHost and a ViewPager in step over "future" and "history" event pages.
 * Changing the tab sets the pager's page, and selecting a page sets the current tab. The
 * onlyMyEvents flag chooses which pair of fragment classes getItem creates. Created fragments are
 * recorded by position until destroyed, so update() can ask the live pages to refresh.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.fragments.events.FutureEventsFragment;
import pro.zensatro.cardif.fragments.events.FutureMyEventsFragment;
import pro.zensatro.cardif.fragments.events.HistoryEventsFragment;
import pro.zensatro.cardif.fragments.events.HistoryMyEventsFragment;
import pro.zensatro.cardif.fragments.interfaces.UpdateList;

public class EventsTabStatePagerAdapter extends FragmentStatePagerAdapter
		implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Must match the two tabs added in init and the two titles in getPageTitle.
	 */
	private static final int PAGE_COUNT = 2;

	public static final int TAB_TAG_FUTURE_EVENTS = 0;
	public static final int TAB_TAG_HISTORY = 1;

	/**
	 * Maps page position to the fragment created for it; entries are added in getItem and removed
	 * in destroyItem.
	 */
	private SparseArray<Fragment> registredFragments;

	private Context context;
	private TabHost tabHost;
	private ViewPager viewPager;

	private boolean onlyMyEvents;

	public EventsTabStatePagerAdapter(FragmentManager fm, Context context,
			TabHost tabHost, ViewPager viewPager, boolean onlyMyEvents) {
		super(fm);
		this.context = context;
		this.tabHost = tabHost;
		this.viewPager = viewPager;

		this.onlyMyEvents = onlyMyEvents;

		init();
	}

	private void init() {
		tabHost.setOnTabChangedListener(this);
		viewPager.setOnPageChangeListener(this);

		LayoutInflater inflater = LayoutInflater.from(context);

		View tabIndicatorFuture = inflater.inflate(
				R.layout.tab_indicator_future, null);
		View tabIndicatorHistory = inflater.inflate(
				R.layout.tab_indicator_history, null);

		TabHost.TabSpec tabSpecFuture = tabHost.newTabSpec("future");
		tabSpecFuture.setIndicator(tabIndicatorFuture);
		// The tab content ids only satisfy TabHost; the visible page content comes from the
		// ViewPager.
		tabSpecFuture.setContent(R.id.view_future);
		tabHost.addTab(tabSpecFuture);

		TabHost.TabSpec tabSpecHistory = tabHost.newTabSpec("history");
		tabSpecHistory.setIndicator(tabIndicatorHistory);
		tabSpecHistory.setContent(R.id.view_history);
		tabHost.addTab(tabSpecHistory);

		// The adapter is attached after both tabs exist, so tab index and page position refer to
		// the same two pages.
		viewPager.setAdapter(this);

		registredFragments = new SparseArray<>();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		switch (position) {
			case TAB_TAG_FUTURE_EVENTS:
				if (onlyMyEvents) {
					fragment = new FutureMyEventsFragment();
				} else {
					fragment = new FutureEventsFragment();
				}
				break;
			case TAB_TAG_HISTORY:
				if (onlyMyEvents) {
					fragment = new HistoryMyEventsFragment();
				} else {
					fragment = new HistoryEventsFragment();
				}
				break;
		}

		// FragmentStatePagerAdapter calls getItem only when it must create a page, so this records
		// the fragment currently shown at that position.
		registredFragments.put(position, fragment);

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

		// Dropping the entry keeps update() from calling a fragment that has already been
		// destroyed.
		registredFragments.remove(position);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		final String[] names = {
				context.getString(R.string.events_future_events),
				context.getString(R.string.events_history_events) };
		// Positions outside 0 and 1 throw ArrayIndexOutOfBoundsException.
		return names[position];
	}

	public void onTabChanged(String tabId) {
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Blocks focus from moving into the tab widget while the tab changes to follow a swipe,
		// then restores the previous focus setting.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void update() {
		// Looks fragments up by key i; a null entry is skipped, and every stored fragment must
		// implement UpdateList or the cast throws ClassCastException.
		for (int i = 0; i < registredFragments.size(); i++) {
			Fragment fragment = registredFragments.get(i);

			if (fragment != null) {
				((UpdateList) fragment).update();
			}
		}
	}

}
