/*
 * Lists the partners of the current user's current event, read once when the adapter is built.
 * Entries flagged as groups become disabled header rows that show only a name. Other entries load
 * their logo with Picasso into a recycled row; if loading fails, the name is shown as text
 * instead. ViewHolder caches the three child views of a row in its tag.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Partner;
import pro.zensatro.cardif.models.UnfoUser;

public class PartnersListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<Partner> partner;

    public PartnersListViewAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The event id is read from UnfoUser here only; this adapter has no method that reloads
        // the list.
        this.partner = Partner.getPartners(UnfoUser.getInstance(context).getCurrentEvent());
    }

    @Override
    public int getCount() {
        return this.partner.size();
    }

    @Override
    public Object getItem(int position) {
        return this.partner.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.partner.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_partner, parent, false);
            holder = new ViewHolder();

            holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.image_logo);
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A group row shows only its name, and the logo and title are hidden.
        if (this.partner.get(position).isGroup()) {
            holder.textViewName.setVisibility(View.VISIBLE);
            holder.imageViewLogo.setVisibility(View.GONE);
            holder.textViewTitle.setVisibility(View.GONE);

            holder.textViewName.setText(this.partner.get(position).getName());
        } else {
            holder.textViewName.setVisibility(View.GONE);
            holder.textViewTitle.setVisibility(View.VISIBLE);
            holder.imageViewLogo.setVisibility(View.VISIBLE);

            // Clearing the bitmap first keeps a recycled row from showing the previous partner's
            // logo while the new one loads.
            holder.imageViewLogo.setImageBitmap(null);

            // The anonymous callback needs a final reference to the holder it should update.
            final ViewHolder capturedHolder = holder;

            // Picasso reports back asynchronously. On success the logo stays and the title is
            // hidden; on error the logo is hidden and the partner's name is shown as the title
            // instead. Both callbacks look up the name by the captured position in the current
            // list.
            Picasso.with(context).load(this.partner.get(position).getLogo()).into(holder.imageViewLogo, new Callback() {
                @Override
                public void onSuccess() {
                    capturedHolder.imageViewLogo.setVisibility(View.VISIBLE);
                    capturedHolder.textViewTitle.setVisibility(View.GONE);

                    capturedHolder.textViewTitle.setText(partner.get(position).getName());
                }

                @Override
                public void onError() {
                    capturedHolder.imageViewLogo.setVisibility(View.GONE);
                    capturedHolder.textViewTitle.setVisibility(View.VISIBLE);

                    capturedHolder.textViewTitle.setText(partner.get(position).getName());
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Group rows return false, so the ListView treats them as headers that cannot be clicked
        // or selected.
        return (this.partner.get(position).isGroup()) ? false : true;
    }

    private static class ViewHolder {
        ImageView imageViewLogo;
        TextView textViewName;
        TextView textViewTitle;
    }
}
