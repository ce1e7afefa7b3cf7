/*
 * Supplies a pager with exactly two pages, built fresh on each getItem call, with titles read from
 * string resources through the stored context.
 */
package pro.zensatro.cardif.adapters.tab_adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.fragments.main.QuestionnairesFragment;
import pro.zensatro.cardif.fragments.main.SurveyListFragment;

/**
 * Two tabs of the polls screen: live surveys and questionnaires.
 */
public class SurveysTabStatePagerAdapter extends FragmentStatePagerAdapter {

    private Context context;

    public SurveysTabStatePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the questionnaires page; getCount keeps positions to 0
        // and 1.
        return position == 0 ? new SurveyListFragment() : new QuestionnairesFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the same 0-or-other test as getItem, so each title stays paired with its page.
        return context.getString(position == 0 ? R.string.menu_polling : R.string.surveys_tab_questionnaires);
    }
}
