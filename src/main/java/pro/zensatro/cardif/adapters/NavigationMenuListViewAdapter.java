/*
 * Renders a list of navigation drawer entries, each with a name and an icon taken from the item
 * for the given context. When the app reports a branding event id above 0, every icon is tinted. A
 * divider is shown at position 7 only when there is no branding. The row matching the user's
 * stored selected item is highlighted when the adapter was built with selected set to true.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.NavigationMenuItem;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.zensaTroApp;

public class NavigationMenuListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<NavigationMenuItem> navigationMenuItems;
    /**
     * False turns off the selected-row highlight for every row, whatever the stored selection.
     */
    private boolean selected;

    public NavigationMenuListViewAdapter(Context context, List<NavigationMenuItem> navigationMenuItems, boolean selected) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.navigationMenuItems = navigationMenuItems;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return navigationMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navigationMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; the list has no ids of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_navigation_menu, parent, false);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.linearLayoutBg = (LinearLayout) convertView.findViewById(R.id.ll_bg);
            holder.viewIndicator = convertView.findViewById(R.id.view_indicator);
            holder.rlDivider = (RelativeLayout) convertView.findViewById(R.id.rl_divider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textViewName.setText(navigationMenuItems.get(position).getName(context));
        Drawable drawable = navigationMenuItems.get(position).getIcon(context);
        if(zensaTroApp.getInstance().getBrendingEventId() > 0){
            // mutate gives this drawable its own state, so the MULTIPLY tint does not spread to
            // other drawables that share the same resource state.
            drawable.mutate().setColorFilter(ContextCompat.getColor(context,
                    R.color.drawer_icon_filter), PorterDuff.Mode.MULTIPLY);
        }
        holder.imageViewIcon.setImageDrawable(drawable);

        // The divider needs both position 7 and a branding id of exactly 0. With any other id, or
        // on any other row, it is hidden, which also covers recycled rows.
        if (position == 7 && zensaTroApp.getInstance().getBrendingEventId() == 0) {
            holder.rlDivider.setVisibility(View.VISIBLE);
        } else {
            holder.rlDivider.setVisibility(View.INVISIBLE);
        }

        // Both branches set the background and the indicator, because a recycled row may have been
        // the highlighted one.
        if (position == UnfoUser.getInstance(context).getSelectedItem() && this.selected) {
            holder.linearLayoutBg.setBackgroundColor(context.getResources().getColor(R.color.drawer_selected_bg));
            holder.viewIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayoutBg.setBackgroundColor(Color.TRANSPARENT);
            holder.viewIndicator.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Child views of one drawer row, cached on the row's tag.
     */
    private static class ViewHolder {
        TextView textViewName;
        ImageView imageViewIcon;
        LinearLayout linearLayoutBg;
        View viewIndicator;
        RelativeLayout rlDivider;
    }
}
