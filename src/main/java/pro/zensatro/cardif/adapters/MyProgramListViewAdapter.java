/*
 * Lists the speeches of one event day that are marked as in the user's schedule, with time, a
 * parallel-speech link, speakers, hall and a schedule toggle. The constructor and update both
 * filter the day's speeches and record in currentItems the positions of speeches running at that
 * moment. getView paints those rows with a gradient, and getCurrentItem exposes the first of them.
 * Tapping the schedule icon unmarks a speech, removes its row, shifts currentItems to match and
 * asks the owning fragment to check whether the list is now empty.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.ParallelSpeechesActivity;
import pro.zensatro.cardif.fragments.program.MyProgramListFragment;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.utils.DateUtils;

public class MyProgramListViewAdapter extends BaseAdapter {

    private static final int NOT_CURRENT_ITEM = Integer.MAX_VALUE;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds only speeches whose isInMyShedule was true when the list was built or updated.
     */
    private List<Speech> speeches;
    /**
     * Positions in speeches, in ascending order, of the speeches whose time span contains the
     * moment of the last build; kept in step with speeches when a row is removed.
     */
    private ArrayList<Integer> currentItems;
    private int eventId;
    /**
     * The listed day; kept together with eventId so that update can query the same day again.
     */
    private Date date;
    private MyProgramListFragment fragment;

    public MyProgramListViewAdapter(Context context, int eventId, Date date, MyProgramListFragment fragment) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        speeches = new ArrayList<>();
        this.eventId = eventId;
        this.date = date;
        this.fragment = fragment;
        List<Speech> daySpeeches;
        daySpeeches = Speech.getSpeeches(eventId, date);
        for(int i = 0; i < daySpeeches.size(); i++) {
            if(daySpeeches.get(i).isInMyShedule())
                speeches.add(daySpeeches.get(i));
        }
        currentItems = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // Both ends count: a speech from 10:00 to 11:00 is current at 10:00, at 10:30 and at
        // exactly 11:00. The clock is read once into cal, so every speech is checked against the
        // same moment.
        for(int i = 0; i < speeches.size(); i++){
            if(speeches.get(i).getStartDate().getTime() <= cal.getTime().getTime() &&
                    cal.getTime().getTime() <= speeches.get(i).getFinishDate().getTime()){
                currentItems.add(i);
            }
        }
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
        return speeches.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when nothing is recycled, and the holder tag caches its children
        // for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_speeches, parent, false);
            holder = new ViewHolder();
            holder.textViewTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.textViewParallelSpeeches = (TextView) convertView.findViewById(R.id.text_parallel_speeches);
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            holder.linearLayoutSpeakers = (LinearLayout) convertView.findViewById(R.id.ll_speakers);
            holder.textViewSpeakers = (TextView) convertView.findViewById(R.id.text_speakers);
            holder.imageViewHall = (ImageView) convertView.findViewById(R.id.image_hall);
            holder.textViewHall = (TextView) convertView.findViewById(R.id.text_hall);
            holder.imageViewParent = (ImageView) convertView.findViewById(R.id.image_parent_speech);
            holder.imageViewInMyShedule = (ImageView) convertView.findViewById(R.id.image_shedule);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A horizontal gradient from x 0 to 440 pixels between the two caption colours; CLAMP
        // keeps the end colour beyond 440.
        Shader textShader = new LinearGradient(0, 0, 440, 0,
                new int[]{context.getResources().getColor(R.color.parallel_speeches_caption_text_start),
                        context.getResources().getColor(R.color.parallel_speeches_caption_text_end)},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        if (isCurrentItem(position)) {
            holder.textViewTime.getPaint().setShader(textShader);
            holder.textViewParallelSpeeches.getPaint().setShader(textShader);
        } else {
            holder.textViewTime.getPaint().setShader(null);
            holder.textViewParallelSpeeches.getPaint().setShader(null);
            holder.textViewTime.setTextColor(context.getResources().getColor(R.color.speeches_time_parallel));
            holder.textViewParallelSpeeches.setTextColor(context.getResources().getColor(R.color.speeches_time_parallel));
        }
        holder.textViewTime.setText(DateUtils.getStringTimeSpeechForDates(speeches.get(position).getStartDate(), speeches.get(position).getFinishDate()));
        if (speeches.get(position).getParallelSpeeches().size() > 0) {
            holder.textViewParallelSpeeches.setVisibility(View.VISIBLE);
            // Example: three parallel speeches give "+ 3 " followed by the localised caption.
            holder.textViewParallelSpeeches.setText("+ " + speeches.get(position).getParallelSpeeches().size() + " " +
                    context.getString(R.string.program_parallel_speechesin_other_halls));
            // The listener captures position, so it opens ParallelSpeechesActivity for the speech
            // this row was last bound to, passing its id as "id".
            holder.textViewParallelSpeeches.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ParallelSpeechesActivity.class);
                    intent.putExtra("id", speeches.get(position).getId());
                    context.startActivity(intent);
                }
            });
        } else {
            holder.textViewParallelSpeeches.setVisibility(View.GONE);
            // Cleared so that a recycled row without parallel speeches does not keep a previous
            // row's click.
            holder.textViewParallelSpeeches.setOnClickListener(null);
        }

        holder.textViewName.setText(speeches.get(position).getName());
        String speakers = "";
        // Each name is followed by ", ", and the last two characters are cut off below. Example:
        // Ann and Bob give "Ann, Bob, ", then "Ann, Bob".
        for (int i = 0; i < speeches.get(position).getSpeakers().size(); i++) {
            speakers += speeches.get(position).getSpeakers().get(i).getName() + ", ";
        }
        // With no speakers the string stays empty, so the speakers block is hidden and its text is
        // reset for recycling.
        if (speakers == null || speakers.length() == 0) {
            holder.linearLayoutSpeakers.setVisibility(View.GONE);
            holder.textViewSpeakers.setText("");
        } else {
            speakers = speakers.substring(0, speakers.length() - 2);
            holder.linearLayoutSpeakers.setVisibility(View.VISIBLE);
            holder.textViewSpeakers.setText(speakers);
        }
        if (speeches.get(position).getLocationForProgram().equals("")) {
            // INVISIBLE keeps the icon's space, so the row layout does not shift when a speech has
            // no hall.
            holder.imageViewHall.setVisibility(View.INVISIBLE);
            holder.textViewHall.setText("");
        } else {
            holder.imageViewHall.setVisibility(View.VISIBLE);
            holder.textViewHall.setText(speeches.get(position).getLocationForProgram());
        }
        if (speeches.get(position).isParentSpeech()) {
            holder.imageViewParent.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewParent.setVisibility(View.INVISIBLE);
        }
        // The icon's selected look marks a speech in my programme; a recycled row is reset too.
        if (speeches.get(position).isInMyShedule()) {
            holder.imageViewInMyShedule.setSelected(true);
        } else {
            holder.imageViewInMyShedule.setSelected(false);
        }
        // Rows hold only scheduled speeches, so a tap normally clears the flag and the row is
        // removed; checkEmpty runs after every tap.
        holder.imageViewInMyShedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speeches.get(position).setInMyShedule(!speeches.get(position).isInMyShedule());
                if (!speeches.get(position).isInMyShedule()) {
                    speeches.remove(position);
                    // Current positions below the removed row move up by one.
                    currentItems.remove(Integer.valueOf(position));
                    // Example: with currentItems [2, 5] and row 2 removed, the value 2 is deleted
                    // just above, leaving [5], and this loop turns it into [4]. Integer.valueOf
                    // picks remove(Object); remove(int) would delete by index instead.
                    for (int i = 0; i < currentItems.size(); i++) {
                        if (currentItems.get(i) > position)
                            currentItems.set(i, currentItems.get(i) - 1);
                    }
                    notifyDataSetChanged();
                }
                fragment.checkEmpty();
            }
        });
        return convertView;
    }

    /**
     * Returns the first current position, which is also the lowest, or 0 when no scheduled speech
     * is running now.
     */
    public int getCurrentItem(){
        if(currentItems.size() != 0){
            return currentItems.get(0);
        }
        return 0;
    }

    /**
     * Rebuilds the filtered list from storage and recomputes currentItems for it, as the
     * constructor does.
     */
    public void update(){
        speeches = new ArrayList<>();
        List<Speech> daySpeeches;
        daySpeeches = Speech.getSpeeches(eventId, date);
        for(int i = 0; i < daySpeeches.size(); i++) {
            if(daySpeeches.get(i).isInMyShedule())
                speeches.add(daySpeeches.get(i));
        }
        currentItems.clear();
        Calendar cal = Calendar.getInstance();
        for(int i = 0; i < speeches.size(); i++){
            if(speeches.get(i).getStartDate().getTime() <= cal.getTime().getTime() &&
                    cal.getTime().getTime() <= speeches.get(i).getFinishDate().getTime()){
                currentItems.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A linear scan. Comparing the int with each Integer element unboxes the element, so values
     * are compared, not references.
     */
    private boolean isCurrentItem(int position) {
        boolean current = false;
        for (int i = 0; i < currentItems.size(); i++){
            if(position == currentItems.get(i)){
                current = true;
                break;
            }
        }
        return current;
    }

    /**
     * Child views of one speech row, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        TextView textViewTime;
        TextView textViewParallelSpeeches;
        TextView textViewName;
        LinearLayout linearLayoutSpeakers;
        TextView textViewSpeakers;
        ImageView imageViewHall;
        TextView textViewHall;
        ImageView imageViewParent;
        ImageView imageViewInMyShedule;
    }
}
