/*
 * Shows one selected speech followed by the speeches that run parallel to it, all loaded once in
 * the constructor from the speech id. initData puts the selected speech at position 0 and its
 * parallel speeches after it, and getView depends on that order. Row 0 gets the caption and name
 * colour for the selected speech, row 1 gets the caption for other halls, and later rows get no
 * caption. Rows are recycled through a ViewHolder kept in the view's tag, so each bind sets
 * visibility, text and colour again to clear whatever the row showed before.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.utils.DateUtils;

public class ParallelSpeechesListViewAdapter extends BaseAdapter {

    private ArrayList<Speech> speeches;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Id of the speech shown first; initData reads it once, so the list never changes for this
     * adapter's lifetime.
     */
    private int speechId;

    public ParallelSpeechesListViewAdapter(Context context, int speechId) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.speechId = speechId;

        initData();
    }

    private void initData() {
        // The selected speech is added before its parallel speeches, which gives position 0 its
        // special look in getView.
        Speech speech = Speech.getSpeech(speechId);
        this.speeches = new ArrayList<>();
        this.speeches.add(speech);
        this.speeches.addAll(speech.getParallelSpeeches());
    }

    @Override
    public int getCount() {
        return speeches.size();
    }

    @Override
    public Object getItem(int position) {
        return speeches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the speech's own id, not its position.
        return speeches.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only when no recycled view is passed in; otherwise the
        // cached holder from the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_parallel_speeches, parent, false);
            holder = new ViewHolder();

            holder.relativeLayoutCaption = (RelativeLayout)convertView.findViewById(R.id.rl_caption);
            holder.textViewCaption = (TextView) convertView.findViewById(R.id.text_caption);
            // The horizontal gradient runs from x=0 to x=440 in the text's paint coordinates, from
            // the start colour to the end colour, and CLAMP keeps the end colour for any text past
            // 440. The caption style is the same for every row, so the shader is set once per
            // inflated view.
            Shader textShader = new LinearGradient(0, 0, 440, 0,
                    new int[] {context.getResources().getColor(R.color.parallel_speeches_caption_text_start), context.getResources().getColor(R.color.parallel_speeches_caption_text_end)},
                    new float[] {0, 1}, Shader.TileMode.CLAMP);
            holder.textViewCaption.getPaint().setShader(textShader);
            holder.viewDivider1 = convertView.findViewById(R.id.view_divider1);
            holder.viewDivider2 = convertView.findViewById(R.id.view_divider2);
            holder.textViewTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            holder.linearLayoutSpeakers = (LinearLayout)convertView.findViewById(R.id.ll_speakers);
            holder.textViewSpeakers = (TextView) convertView.findViewById(R.id.text_speakers);
            holder.imageViewHall = (ImageView) convertView.findViewById(R.id.image_hall);
            holder.textViewHall = (TextView) convertView.findViewById(R.id.text_hall);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position 0 is always the selected speech and position 1 the first parallel one, so each
        // starts its own captioned group with both dividers.
        if (position == 0) {
            holder.relativeLayoutCaption.setVisibility(View.VISIBLE);
            holder.textViewCaption.setText(context.getString(R.string.program_parallel_speechesselected_speech));
            holder.viewDivider1.setVisibility(View.VISIBLE);
            holder.viewDivider2.setVisibility(View.VISIBLE);
            holder.textViewName.setTextColor(context.getResources().getColor(R.color.parallel_speeches_name_selected));
        } else if (position == 1) {
            holder.relativeLayoutCaption.setVisibility(View.VISIBLE);
            holder.textViewCaption.setText(context.getString(R.string.program_speeches_in_other_halls));
            holder.viewDivider1.setVisibility(View.VISIBLE);
            holder.viewDivider2.setVisibility(View.VISIBLE);
            holder.textViewName.setTextColor(context.getResources().getColor(R.color.parallel_speeches_name_other));
        } else {
            // From position 2 on, rows continue the other-halls group under row 1's caption: the
            // caption and second divider are hidden, and only the first divider is shown.
            holder.relativeLayoutCaption.setVisibility(View.GONE);
            holder.viewDivider1.setVisibility(View.VISIBLE);
            holder.viewDivider2.setVisibility(View.GONE);
            holder.textViewName.setTextColor(context.getResources().getColor(R.color.parallel_speeches_name_other));
        }

        holder.textViewTime.setText(DateUtils.getStringTimeSpeechForDates(this.speeches.get(position).getStartDate(),
                this.speeches.get(position).getFinishDate()));
        holder.textViewName.setText(this.speeches.get(position).getName());

        // Every name is followed by ", " and the last two characters are cut off afterwards. For
        // example, speakers A and B give "A, B, " and then "A, B". With no speakers the string
        // stays empty and the whole speakers block is hidden.
        String speakers = "";
        List<Speaker> speechSpeakers = this.speeches.get(position).getSpeakers();
        for (int i = 0; i < speechSpeakers.size(); i++) {
            speakers += speechSpeakers.get(i).getName() + ", ";
        }

        if (speakers == null || speakers.length() == 0) {
            holder.linearLayoutSpeakers.setVisibility(View.GONE);
            holder.textViewSpeakers.setText("");
        } else {
            speakers = speakers.substring(0, speakers.length() - 2);
            holder.linearLayoutSpeakers.setVisibility(View.VISIBLE);
            holder.textViewSpeakers.setText(speakers);
        }

        // With an empty location the hall icon is made INVISIBLE rather than GONE, so it keeps its
        // space in the row layout.
        if (this.speeches.get(position).getLocationForProgram().equals("")) {
            holder.imageViewHall.setVisibility(View.INVISIBLE);
            holder.textViewHall.setText("");
        } else {
            holder.imageViewHall.setVisibility(View.VISIBLE);
            holder.textViewHall.setText(this.speeches.get(position).getLocationForProgram());
        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row so that binding a recycled row skips findViewById.
     */
    private static class ViewHolder {
        RelativeLayout relativeLayoutCaption;
        TextView textViewCaption;
        View viewDivider1;
        TextView textViewTime;
        View viewDivider2;
        TextView textViewName;
        LinearLayout linearLayoutSpeakers;
        TextView textViewSpeakers;
        ImageView imageViewHall;
        TextView textViewHall;
    }
}
