package pro.zensatro.cardif.utils;

import android.view.View;
import android.widget.AbsListView;

public class ListViewUtil {

    /**
     * Scrolls so the row at position sits at the top; a position past the end means the last row.
     */
    public static void smoothScrollToPositionFromTop(AbsListView listView, int position) {
        listView.smoothScrollToPositionFromTop(Math.min(position, listView.getCount() - 1), 0);
    }

    /**
     * The row view shown for an adapter position, or null when that row is not on screen.
     */
    public static View getChildAtPosition(AbsListView listView, int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }
}
