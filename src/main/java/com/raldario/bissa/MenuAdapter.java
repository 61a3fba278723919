/*
 * Adapts a list of strings to a ListView, showing each one in the optionMenu text view of the
 * menu_adapter row layout. getView reuses recycled rows by keeping a ViewHolder in each row's tag,
 * so findViewById runs only once per inflated row. The other methods read the list directly.
 */
package com.raldario.bissa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

    public class MenuAdapter extends BaseAdapter {

        Context context;
        ArrayList<String> items;

        public MenuAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            View vi = convertView;

            // Only a missing recycled view causes an inflate; otherwise the holder stored earlier
            // is reused.
            if (convertView == null) {
                vi = mInflater.inflate(R.layout.menu_adapter, null);
                holder = new ViewHolder();

                holder.txtTitle = (TextView) vi.findViewById(R.id.optionMenu);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.txtTitle.setText(items.get(position));
            return vi;
        }

        private class ViewHolder {

            TextView txtTitle;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the index of the first equal string, so duplicates share an id. For
            // ["A","B","A"], position 2 gets id 0.
            return items.indexOf(getItem(position));
        }

    }
