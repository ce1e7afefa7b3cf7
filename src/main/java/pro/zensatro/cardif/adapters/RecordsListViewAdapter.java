/*
 * Shows the records returned by Record.getRecords for one reference id, one row each with name,
 * description, address and phone. Rows hide fields that are empty after trimming, and a non-empty
 * phone opens the dialer with that number when tapped. update() reloads the list for the same id
 * and refreshes the view; the adapter does not read the records again on its own.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Record;

public class RecordsListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Record> records;
    /**
     * Kept so update() can query the same set of records again.
     */
    private int referenceId;
    private Context context;

    public RecordsListViewAdapter(Context context, int referenceId) {
        this.context = context;
        this.referenceId = referenceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        records = Record.getRecords(referenceId);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return records.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are looked up once per new row and cached in the tag; recycled rows reuse
        // them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_record, parent, false);
            holder = new ViewHolder();

            //захватываем xml-ки
            holder.textViewName = (TextView)convertView.findViewById(R.id.record_name);
            holder.textViewDesc = (TextView)convertView.findViewById(R.id.record_desc);
            holder.textViewAddress = (TextView)convertView.findViewById(R.id.record_address);
            holder.textViewPhone = (TextView)convertView.findViewById(R.id.record_phone);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Record record = records.get(position);
        holder.textViewName.setText(record.getName());
        // trim() makes whitespace-only text count as empty, so a description of "  " hides the
        // description view. Visibility is set in both branches because a recycled row may have
        // been hidden by an earlier record.
        if (record.getDescription().trim().equals("")) {
            holder.textViewDesc.setVisibility(View.GONE);
        } else {
            holder.textViewDesc.setVisibility(View.VISIBLE);
            holder.textViewDesc.setText(record.getDescription());
        }
        if (record.getAddress().trim().equals("")) {
            holder.textViewAddress.setVisibility(View.GONE);
        } else {
            holder.textViewAddress.setVisibility(View.VISIBLE);
            holder.textViewAddress.setText(record.getAddress());
        }
        // The listener is cleared when the phone is empty so a recycled row cannot dial a number
        // left from a previous record.
        if (record.getPhone().trim().equals(""))
        {
            holder.textViewPhone.setVisibility(View.GONE);
            holder.textViewPhone.setOnClickListener(null);
        } else {
            holder.textViewPhone.setVisibility(View.VISIBLE);
            holder.textViewPhone.setText(record.getPhone());
            holder.textViewPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in, so it needs no
                    // permission.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + record.getPhone()));
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView textViewName;
        TextView textViewDesc;
        TextView textViewAddress;
        TextView textViewPhone;
    }

    /**
     * Call after the stored records change; replaces the list and tells the attached list view to
     * redraw.
     */
    public void update() {
        records = Record.getRecords(referenceId);
        notifyDataSetChanged();
    }
}
