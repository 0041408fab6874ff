package com.ixtatia.mobile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.List;

/**
 * Binds stored Alarm entities to rows. Every row shares one click listener, and the clicked alarm
 * is read back from the row view's tag.
 */
public class AlarmsListAdapter extends RecyclerView.Adapter<AlarmsListAdapter.ViewHolder> {

    private List<Alarm> alarms;
    private int resource;
    private View.OnClickListener onClickListener;

    public AlarmsListAdapter(List<Alarm> alarms, int resource, View.OnClickListener onClickListener) {
        this.resource = resource;
        this.alarms = alarms;
        this.onClickListener = onClickListener;
    }

    @Override
    public AlarmsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View alarmView = inflater.inflate(resource, parent, false);
        return new ViewHolder(alarmView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Alarm alarm = alarms.get(position);
        // alarm time
        long millis = alarm.getTime();
        // Passes whether the alarm repeats, so TimeHelper can format repeating and one-time alarms
        // differently.
        String time = TimeHelper.getTimeString(millis, holder.ctx,
                TimeHelper.isRepeating(alarm.getRepetition()));
        holder.time.setText(time);
        // repetition days
        String repetition = TimeHelper.getRepetitionString(holder.ctx,
                alarm.getRepetition());
        // Only a repetition string equal to "never", ignoring case, hides the line. Any other
        // value, even an empty one, is shown with a "Repeats: " prefix.
        if (!repetition.toLowerCase().equals("never")) {
            holder.repetition.setVisibility(View.VISIBLE);
            holder.repetition.setText("Repeats: " + repetition);
        }else{
            // hide repetition view for one time alarms
            holder.repetition.setVisibility(View.GONE);
        }
        // set label
        holder.label.setText(alarm.getLabel());
        // store alarm -> views cannot use OnItemClickListener directly
        holder.itemView.setTag(alarm);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so updateData(null) shows no rows instead of throwing.
        return alarms!=null? alarms.size() : 0;
    }

    /**
     * Resets alarms list content with given list.
     * @param alarms
     */
    public void updateData(List<Alarm> alarms){
        // Keeps the caller's list reference. Later edits to that list appear only after another
        // notify call.
        this.alarms = alarms;
        notifyDataSetChanged();
    }

    /**
     * Returns the alarm at given position in list
     * @param position The position in the list
     * @return         The alarm at given position
     */
    public Alarm getAlarmFromPosition(int position){
        // No bounds or null check is made, so position must lie within the current list.
        return alarms.get(position);
    }

    /**
     * ViewHolder class which saves references of all views in alarm row layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, repetition, label;
        /**
         * The context comes from the inflated view, so binding can format text without the adapter
         * keeping one.
         */
        Context ctx;

        public ViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            ctx = itemView.getContext();
            time = (TextView) itemView.findViewById(R.id.alarm_row_time);
            repetition = (TextView) itemView.findViewById(R.id.alarm_row_repetition);
            label = (TextView) itemView.findViewById(R.id.alarm_label);
            itemView.setOnClickListener(onClickListener);
        }
    }
}
