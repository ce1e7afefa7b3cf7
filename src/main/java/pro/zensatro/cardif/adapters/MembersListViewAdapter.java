/*
 * Lists the members of the user's current event as rows with name, title, company and a round
 * avatar. The member list is loaded from the event when the adapter is built and again by update.
 * It is sorted in place by one of three orderings chosen through setSort, and removeMineItem drops
 * the signed-in user's own row. The sort field decides the ordering, and each reorder or removal
 * calls notifyDataSetChanged so the list redraws.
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
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

public class MembersListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Member> members;
    /**
     * 0 orders by name, 1 by title and 2 by company; any other value leaves the list order as it
     * is.
     */
    private int sort = 0; // default sort by name

    public MembersListViewAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UnfoUser unfoUser = UnfoUser.getInstance(context);
        int eventId = unfoUser.getCurrentEvent();
        Event event = Event.getEvent(eventId);
        members = event.getMembers();
        // sort is still 0 while the constructor runs, so the name ordering applies here, and no
        // notify is needed before the adapter has been handed out.
        switch (sort) {
            case 0:
                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member lhs, Member rhs) {
                        // Empty names go last and compare equal to each other; other names compare
                        // ignoring case. Example: "bob", "", "Alice" sorts to "Alice", "bob", "".
                        return lhs.getName().length() == 0 ? rhs.getName().length() == 0 ? 0 : 1 : rhs.getName().length() == 0 ? -1 : lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
                break;
            case 1:
                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member lhs, Member rhs) {
                        return lhs.getTitle().length() == 0 ? rhs.getTitle().length() == 0 ? 0 : 1 : rhs.getTitle().length() == 0 ? -1 : lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                break;
            case 2:
                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member lhs, Member rhs) {
                        // Equal company strings, empty or not, compare as 0 first; otherwise an
                        // empty company goes after a non-empty one.
                        return lhs.getCompany().equals(rhs.getCompany()) ? 0 : lhs.getCompany().length() == 0 ? 1 : rhs.getCompany().length() == 0 ? -1 : lhs.getCompany().compareToIgnoreCase(rhs.getCompany());
                    }
                });
                break;
        }
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return members.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is offered, and its child views are
        // cached in a ViewHolder tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_member_speaker, parent, false);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.textViewCompany = (TextView) convertView.findViewById(R.id.text_company);
            holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.image_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Member member = members.get(position);
        holder.textViewName.setText(member.getName());
        holder.textViewTitle.setText(member.getTitle());
        holder.textViewCompany.setText(member.getCompany());

        // Each field's visibility is set both ways because a recycled row may still hide a view
        // from the member it showed before.
        if (member.getName().equals("")) {
            holder.textViewName.setVisibility(View.GONE);
        } else {
            holder.textViewName.setVisibility(View.VISIBLE);
        }
        if (member.getTitle().equals("")) {
            holder.textViewTitle.setVisibility(View.GONE);
        } else {
            holder.textViewTitle.setVisibility(View.VISIBLE);
        }
        if (member.getCompany().equals("")) {
            holder.textViewCompany.setVisibility(View.GONE);
        } else {
            holder.textViewCompany.setVisibility(View.VISIBLE);
        }

        // The generated letter avatar is shown while the picture loads and stays if loading fails;
        // fit scales the image to the ImageView's size and CircleTransform crops it round.
        TextDrawable avatarDrawable = AvatarGenerator.getInstance(context).getAvatar(member, AvatarGenerator.SIZE_MEDIUM);
        Picasso.with(context)
                .load(member.getAvatar())
                .transform(new CircleTransform())
                .fit()
                .placeholder(avatarDrawable)
                .error(avatarDrawable)
                .into(holder.imageViewAvatar);

        // change height text for center layout
        holder.textViewName.requestLayout();
        return convertView;
    }

    /**
     * Reorders members in place with the comparator for the current sort value, then redraws; all
     * three comparators put empty values last.
     */
    private void sort() {
        switch (sort) {
            case 0:
                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member lhs, Member rhs) {
                        return lhs.getName().length() == 0 ? rhs.getName().length() == 0 ? 0 : 1 : rhs.getName().length() == 0 ? -1 : lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
                break;
            case 1:
                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member lhs, Member rhs) {
                        return lhs.getTitle().length() == 0 ? rhs.getTitle().length() == 0 ? 0 : 1 : rhs.getTitle().length() == 0 ? -1 : lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                break;
            case 2:
                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member lhs, Member rhs) {
                        return lhs.getCompany().length() == 0 ? rhs.getCompany().length() == 0 ? 0 : 1 : rhs.getCompany().length() == 0 ? -1 : lhs.getCompany().compareToIgnoreCase(rhs.getCompany());
                    }
                });
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Removes only the first row whose id equals the user's id, and the loop stops right after.
     * Nothing changes if the user is not in the list.
     */
    public void removeMineItem() {
        int userId = UnfoUser.getInstance(context).getId();
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getId() == userId) {
                members.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The value is stored first because sort() reads the field, not a parameter.
     */
    public void setSort(int sort) {
        this.sort = sort;
        this.sort();
    }

    /**
     * Reloads the event's members and applies the current ordering, which also redraws the list.
     */
    public void update() {
        UnfoUser unfoUser = UnfoUser.getInstance(context);
        int eventId = unfoUser.getCurrentEvent();
        Event event = Event.getEvent(eventId);
        members = event.getMembers();
        this.sort();
    }

    /**
     * Child views of one row, found once when the row is inflated.
     */
    private static class ViewHolder {
        TextView textViewName;
        TextView textViewTitle;
        TextView textViewCompany;
        ImageView imageViewAvatar;
    }
}
