/*
 * Binds the current event's adverts to a list, one row per advert with its name and formatted
 * date. Rows are recycled through a ViewHolder kept in the view's tag. The list is read once in
 * the constructor, so new adverts or changed read states appear only in a new adapter.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.DateUtils;

/**
 * Lists the adverts of the user's current event, newest first; unread ones are shown in bold.
 */
public class AdvertsListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Advert> adverts;

    public AdvertsListViewAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Snapshot keyed by the current event id at construction; switching events later does not
        // change it.
        adverts = Advert.getAdverts(UnfoUser.getInstance(context).getCurrentEvent());
    }

    @Override
    public int getCount() {
        return adverts.size();
    }

    @Override
    public Object getItem(int position) {
        return adverts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The advert's own id becomes the row id, so click listeners receive it directly.
        return adverts.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when none is offered for reuse; the tag then saves repeated
        // findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_advert, parent, false);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textViewDate = (TextView) convertView.findViewById(R.id.text_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Advert advert = adverts.get(position);
        holder.textViewName.setText(advert.getName());
        // Set on every row, because recycled rows keep the previous advert's style.
        holder.textViewName.setTypeface(null, advert.isReaded() ? Typeface.NORMAL : Typeface.BOLD);
        // The date is formatted by DateUtils for adverts, not taken as a raw value.
        holder.textViewDate.setText(DateUtils.getStringDateAndTimeAdvertForDate(advert.getDate()));

        return convertView;
    }

    private static class ViewHolder {
        TextView textViewName;
        TextView textViewDate;
    }
}
