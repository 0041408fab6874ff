/*
 * Turns navigation menu items into row views, choosing one of four layouts per item from its URL
 * and subtext. Items whose URL is "separator" become a subheader when their name has visible text
 * and a bare divider otherwise. The "alarm" item queries all stored alarms and gains a count
 * subtext when any exist. Other items with visible subtext use the subtitle row, and everything
 * else uses the layout passed to the constructor. Each call inflates all candidate layouts afresh,
 * returns one of them, and loads the icon through Glide only when the image URL is nonempty.
 */
package com.ixtatia.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.entity.NavItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationListAdapter extends ArrayAdapter<NavItem> {

    private int resource;
    private LayoutInflater inflater;
    /**
     * Reassigned on every getView call, so it only refers to the icon of the row bound most
     * recently.
     */
    private ImageView imageIcon;
    private Context context;

    public NavigationListAdapter(Context ctx, int resourceId,List<NavItem> objects) {
        super(ctx, resourceId, objects);
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context=ctx;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        RequestManager glide = Glide.with(context);

        // The incoming convertView is replaced, so every row is built from newly inflated views,
        // and the subtitle, subheader and divider layouts are inflated even when the row does not
        // use them.
        convertView = inflater.inflate(resource, null);
        View subtextview = inflater.inflate(R.layout.navigation_row_item_sub, null);
        View subHeaderView = inflater.inflate(R.layout.menu_subheader, null);
        View dividerView = inflater.inflate(R.layout.menu_divider, null);

        NavItem item = getItem(position);

        // A name that trims to length zero, such as "  ", yields the plain divider; any visible
        // text becomes the subheader's label.
        if ("separator".equals(item.getItemUrl())) {
            if (item.getName().trim().length()!=0){
                TextView dividerText = (TextView)subHeaderView.findViewById(R.id.divider);
                dividerText.setText(item.getName());
                convertView = subHeaderView;
            }else{
                convertView = dividerView;
            }

        }else if (item.getItemUrl().equals("alarm")){
            // Every stored alarm is read through the static listAll query each time this row is
            // bound, and the cast assumes that query returns an ArrayList.
            ArrayList<Alarm> alarms = (ArrayList<Alarm>) Alarm.listAll(Alarm.class);
            alarms.trimToSize();
            int count = alarms.size();

            if (count>0){

                TextView txtName = (TextView)subtextview.findViewById(R.id.navName);
                txtName.setText(item.getName());

                imageIcon = (ImageView)subtextview.findViewById(R.id.ImageIcon);

                String url = item.getImage();
                // An empty image URL skips the Glide request, so the icon view gets no loaded
                // image.
                if(url.length() > 0){
                    glide.load(url).placeholder(R.drawable.trans).into(imageIcon);
                }

                TextView subtext = (TextView)subtextview.findViewById(R.id.subtext);
                // Count is at least 1 here: 1 gives "1 Active Alarm" and 3 gives "3 Active
                // Alarms".
                subtext.setText(count + " Active Alarm"+(count != 1 ? "s" : ""));
                convertView = subtextview;

            }else{
                // With no stored alarms the row falls back to the plain layout and shows no
                // subtext line.
                TextView txtName = (TextView)convertView.findViewById(R.id.navName);
                txtName.setText(item.getName());

                imageIcon = (ImageView)convertView.findViewById(R.id.ImageIcon);
                String url = item.getImage();
                if(url.length() > 0){
                    glide.load(url).placeholder(R.drawable.trans).into(imageIcon);
                }
            }

        }else if (item.getSubtext().trim().length() != 0) {

            TextView txtName = (TextView)subtextview.findViewById(R.id.navName);
            txtName.setText(item.getName());

            imageIcon = (ImageView)subtextview.findViewById(R.id.ImageIcon);
            String url = item.getImage();
            if(url.length() > 0){
                glide.load(url).placeholder(R.drawable.trans).into(imageIcon);
            }

            TextView subtext = (TextView)subtextview.findViewById(R.id.subtext);
            subtext.setText(item.getSubtext());
            convertView = subtextview;

        } else {

            TextView txtName = (TextView)convertView.findViewById(R.id.navName);
            txtName.setText(item.getName());

            imageIcon = (ImageView)convertView.findViewById(R.id.ImageIcon);
            String url = item.getImage();
            if(url.length() > 0){
                glide.load(url).placeholder(R.drawable.trans).into(imageIcon);
            }
        }

        return convertView;
    }
}
