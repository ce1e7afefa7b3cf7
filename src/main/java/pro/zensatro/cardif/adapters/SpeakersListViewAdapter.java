/*
 * Lists the speakers of the user's current event with name, title, company and an avatar, in an
 * order chosen by the sort field. The constructor loads the speakers through Event.getEvent and
 * sorts them by name. setSort picks another field and update reloads the list; both go through
 * sort(), which sorts in place and calls notifyDataSetChanged. Avatars load through Picasso, with
 * a drawable from AvatarGenerator shown while loading and on failure.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

public class SpeakersListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Speaker> speakers;

    private Context context;

    /**
     * Sort key: 0 sorts by name, 1 by title, 2 by company; any other value leaves the list in its
     * loaded order.
     */
    private int sort = 0;

    public SpeakersListViewAdapter(Context context) {
        this.context  = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reads the current event id from the user singleton; the returned speaker list is then
        // sorted in place by Collections.sort.
        Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());
        speakers = currentEvent.getSpeakers();

        // sort is still 0 at this point, so the constructor sorts by name; the cases match those
        // in sort().
        switch (sort) {
            case 0:
                Collections.sort(speakers, new Comparator<Speaker>() {
                    public int compare(Speaker s1, Speaker s2) {
                        // Two empty values are equal. Otherwise an empty value on the left returns
                        // MIN_VALUE, and an empty one on the right returns MAX_VALUE, which moves
                        // empty entries to the front. Other values compare ignoring case, so "anna"
                        // sorts before "Boris".
                        return s1.getName().isEmpty() ? (s2.getName().isEmpty() ? 0 : Integer.MIN_VALUE)
                                : s2.getName().isEmpty() ? Integer.MAX_VALUE
                                : s1.getName().compareToIgnoreCase(s2.getName());
                    }
                });
                break;
            case 1:
                Collections.sort(speakers, new Comparator<Speaker>() {
                    public int compare(Speaker s1, Speaker s2) {
                        // Same ordering as the name case, applied to titles: an empty title
                        // returns MIN_VALUE against a non-empty one and sorts to the front.
                        return s1.getTitle().isEmpty() ? (s2.getTitle().isEmpty() ? 0 : Integer.MIN_VALUE)
                                : s2.getTitle().isEmpty() ? Integer.MAX_VALUE
                                : s1.getTitle().compareToIgnoreCase(s2.getTitle());
                    }
                });
                break;
            case 2:
                Collections.sort(speakers, new Comparator<Speaker>() {
                    public int compare(Speaker s1, Speaker s2) {
                        // Same ordering applied to company names.
                        return s1.getCompany().isEmpty() ? (s2.getCompany().isEmpty() ? 0 : Integer.MIN_VALUE)
                                : s2.getCompany().isEmpty() ? Integer.MAX_VALUE
                                : s1.getCompany().compareToIgnoreCase(s2.getCompany());
                    }
                });
                break;
        }
    }

    @Override
    public int getCount() {
        return speakers.size();
    }

    @Override
    public Object getItem(int position) {
        return speakers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return speakers.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are found once for a new row and cached in its tag; recycled rows skip the
        // lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_member_speaker, parent, false);
            holder = new ViewHolder();

            holder.textViewName          = (TextView)convertView.findViewById(R.id.text_name);
            holder.textViewTitle         = (TextView)convertView.findViewById(R.id.text_title);
            holder.textViewCompany       = (TextView)convertView.findViewById(R.id.text_company);
            holder.imageViewAvatar       = (ImageView) convertView.findViewById(R.id.image_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewName.setText(speakers.get(position).getName());
        holder.textViewTitle.setText(speakers.get(position).getTitle());
        holder.textViewCompany.setText(speakers.get(position).getCompany());
        // Empty fields are hidden and non-empty ones set visible again, because a recycled row may
        // carry GONE from an earlier speaker; name, title and company are each checked.
        if (speakers.get(position).getName().equals(""))
            holder.textViewName.setVisibility(View.GONE);
        else
            holder.textViewName.setVisibility(View.VISIBLE);

        if (speakers.get(position).getTitle().equals(""))
            holder.textViewTitle.setVisibility(View.GONE);
        else
            holder.textViewTitle.setVisibility(View.VISIBLE);

        if (speakers.get(position).getCompany().equals(""))
            holder.textViewCompany.setVisibility(View.GONE);
        else
            holder.textViewCompany.setVisibility(View.VISIBLE);

        // A TextDrawable from AvatarGenerator at SIZE_MEDIUM serves as both placeholder and error
        // image, so a row still shows an avatar when the photo URL fails to load.
        TextDrawable avatarDrawable = AvatarGenerator.getInstance(context).getAvatar(speakers.get(position), AvatarGenerator.SIZE_MEDIUM);

        // Picasso cancels any earlier request into the same ImageView, so a recycled row does not
        // receive the previous speaker's photo; fit() scales to the view's size and
        // CircleTransform is applied to the result.
        Picasso.with(context).load(speakers.get(position).getAvatar())
                .transform(new CircleTransform())
                .fit()
                .placeholder(avatarDrawable)
                .error(avatarDrawable)
                .into(holder.imageViewAvatar);
        holder.textViewName.requestLayout();
        return convertView;
    }


    /**
     * Re-sorts the current list by the key in sort and then refreshes the list view; both setSort
     * and update run it.
     */
    private void sort() {
        switch (sort) {
            case 0:
                Collections.sort(speakers, new Comparator<Speaker>() {
                    public int compare(Speaker s1, Speaker s2) {
                        return s1.getName().isEmpty() ? (s2.getName().isEmpty() ? 0 : Integer.MIN_VALUE)
                                : s2.getName().isEmpty() ? Integer.MAX_VALUE
                                : s1.getName().compareToIgnoreCase(s2.getName());
                    }
                });
                break;
            case 1:
                Collections.sort(speakers, new Comparator<Speaker>() {
                    public int compare(Speaker s1, Speaker s2) {
                        return s1.getTitle().isEmpty() ? (s2.getTitle().isEmpty() ? 0 : Integer.MIN_VALUE)
                                : s2.getTitle().isEmpty() ? Integer.MAX_VALUE
                                : s1.getTitle().compareToIgnoreCase(s2.getTitle());
                    }
                });
                break;
            case 2:
                Collections.sort(speakers, new Comparator<Speaker>() {
                    public int compare(Speaker s1, Speaker s2) {
                        return s1.getCompany().isEmpty() ? (s2.getCompany().isEmpty() ? 0 : Integer.MIN_VALUE)
                                : s2.getCompany().isEmpty() ? Integer.MAX_VALUE
                                : s1.getCompany().compareToIgnoreCase(s2.getCompany());
                    }
                });
                break;
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView imageViewAvatar;
        TextView textViewName;
        TextView textViewTitle;
        TextView textViewCompany;
    }

    /**
     * Changing the key re-sorts at once; for example setSort(2) orders by company, with speakers
     * lacking a company first.
     */
    public void setSort(int sort) {
        this.sort = sort;
        sort();
    }

    /**
     * Re-reads the current event id and its speakers, then re-applies the chosen sort, so the
     * chosen key still holds after the reload.
     */
    public void update() {
        Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());
        speakers = currentEvent.getSpeakers();
        sort();
    }
}
