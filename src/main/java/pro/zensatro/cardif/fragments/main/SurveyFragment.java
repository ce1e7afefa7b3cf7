/*
 * Shows surveys as swipeable tabbed pages. The view is inflated and any hall spinner is removed
 * from the activity toolbar. initPager then links a SurveysTabStatePagerAdapter to both the
 * ViewPager and the TabLayout.
 */
package pro.zensatro.cardif.fragments.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.adapters.tab_adapters.SurveysTabStatePagerAdapter;
import pro.zensatro.cardif.fragments.TrackedFragment;

public class SurveyFragment extends TrackedFragment {

    private TabLayout tabs;
    private ViewPager viewPager;
    private SurveysTabStatePagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_surveys, null);

        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            toolbar.removeView(spinnerHall);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabs = (TabLayout) rootView.findViewById(R.id.tabs);

        initPager();

        return rootView;
    }

    private void initPager() {
        // The pages are nested fragments, so they are given this fragment's child fragment manager
        // rather than the activity's.
        adapter = new SurveysTabStatePagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
        // This runs after setAdapter, so the tabs are built from the adapter's pages.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    protected int getSimpleName() {
        return R.string.tracking_surveys;
    }
}
