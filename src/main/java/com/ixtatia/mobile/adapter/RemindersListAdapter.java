/*
 * Binds each reminder to a newly inflated reminders_row view that shows its title, description and
 * start date, plus an image when the reminder has an image URL.
 */
package com.ixtatia.mobile.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Reminder;

import java.util.Date;
import java.util.List;

public class RemindersListAdapter extends ArrayAdapter<Reminder> {

    private int resource;
    private LayoutInflater inflater;
    private ImageView imageIcon;
    private Context context;
    /**
     * Replaced with a fresh request manager for the stored context on every getView call.
     */
    private RequestManager glide;

    public RemindersListAdapter(Context ctx, int resourceId,List<Reminder> objects) {
        super(ctx, resourceId, objects);
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context=ctx;
    }

    /**
     * Holds the row's four child views; a new holder is built and tagged onto each newly inflated
     * row.
     */
    static class ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
        TextView tvDescription;
        TextView startTime;
    }

    public View getView( int position, View convertView, ViewGroup parent) {

        glide = Glide.with(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the fixed reminders_row layout is used rather than the
        // resource passed to the constructor.
        convertView = inflater.inflate(R.layout.reminders_row, null, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.example_row_iv_image);
        viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.example_row_tv_title);
        viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.example_row_tv_description);
        viewHolder.startTime = (TextView) convertView.findViewById(R.id.example_row_tv_startdate);

        convertView.setTag(viewHolder);

        Reminder item = getItem(position);
        viewHolder.tvTitle.setText(item.getTitle());
        viewHolder.tvDescription.setText(item.getDescription());

        // The start time is taken as epoch milliseconds and shown in the device locale's date
        // format, with no time of day.
        viewHolder.startTime.setText(DateFormat.getDateFormat(context).format(new Date(item.getStartTime())));

        // Image
        String url = item.getImage();
        // An empty image URL leaves the image view without a loaded picture.
        if(url.length() > 0){
            glide.load(url).placeholder(R.drawable.trans).into(viewHolder.ivImage);
        }

        return convertView;
    }
}
