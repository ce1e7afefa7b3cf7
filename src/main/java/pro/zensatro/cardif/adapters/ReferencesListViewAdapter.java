/*
 * Binds each Reference to a single-text row showing its name, with rows recycled through a
 * ViewHolder stored as the view's tag. Item ids are the references' own ids.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Reference;

/**
 * Lists the city guide references. They are loaded in the constructor and reloaded only by
 * update().
 */
public class ReferencesListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Reference> references;

    public ReferencesListViewAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        references = Reference.getReferences();
    }

    @Override
    public int getCount() {
        return references.size();
    }

    @Override
    public Object getItem(int position) {
        return references.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Gives list click listeners the reference id as the row id.
        return references.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; recycled rows reuse the
        // cached TextView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_reference, parent, false);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewName.setText(references.get(position).getName());

        return convertView;
    }

    private static class ViewHolder {
        TextView textViewName;
    }

    public void update() {
        // The list is swapped for a fresh query result, and notifyDataSetChanged is needed so the
        // view redraws with the new count and rows.
        references = Reference.getReferences();
        notifyDataSetChanged();
    }
}
