/*
 * ListView adapter over a list of NetworkShareConfig entries, with one row per config showing its
 * host and username. Rows are recycled: a holder caching the two TextViews is created with each
 * new row view and kept in the view's tag. Counts and rows are read directly from the list passed
 * in, and each item's id is its position.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NetworkShareAdapter extends BaseAdapter implements View.OnClickListener {

        /*********** Declare Used Variables *********/
        private Context context;
        /**
         * Kept by reference, so the count and the rows always reflect the list's current contents.
         */
        private List<NetworkShareConfig> configs;


        public NetworkShareAdapter(Context context, List<NetworkShareConfig> configs)
        {

            /********** Take passed values **********/
            this.context = context;
            this.configs = configs;

        }

        @Override
        public void onClick(View v) {

        }

        /******** Size of the passed list ************/
        public int getCount()
        {
            return configs.size();
        }

        public Object getItem(int position)
        {
            return configs.get(position);
        }

        public long getItemId(int position)
        {
            // The id is the position, so ids shift whenever entries are inserted or removed.
            return position;
        }


        /****** Called for each row, creates each ListView row *****/
        public View getView(int position, View convertView, ViewGroup parent) {

            NetworkShareConfig config = configs.get(position);
            ViewHolder holder;
            // A row view is inflated and its holder built only when no recycled view is given; a
            // recycled view brings its holder in the tag, so findViewById runs once per view.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(LayoutIds2.networkItemLayout, null);

                holder = new ViewHolder();
                holder.hostText = (TextView) convertView.findViewById(ResourceIds.shareHostText);
                holder.userText = (TextView) convertView.findViewById(ResourceIds.shareUserText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Runs for both new and recycled views, so a reused row always shows the current
            // config.
            holder.hostText.setText(config.host);
            holder.userText.setText(config.username);

            return convertView;


        }


        /********* Create a holder Class to contain inflated xml file elements *********/
        private static class ViewHolder {

            public TextView hostText;
            public TextView userText;

        }


    }
