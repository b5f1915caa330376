/*
 * List adapter over a copy of a list of trip objects, showing the grade, start date, duration and
 * distance in each row. Each getView call rereads the units preference, which picks both the date
 * pattern and kilometre or mile distance formatting. Trips without a distance show a no-result
 * text in gray and are reported to the list as disabled rows.
 */
package io.elnenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class TripsAdapter extends BaseAdapter implements SupportConfig {
    /**
     * Gray marks rows without a distance; black marks rows that have one.
     */
    private static int grayColor  = Color.parseColor("#C0C0C0");
    private static int blackColor = Color.parseColor("#000000");

    private Context                 context;
    private ArrayList<ParseObject>  trips;
    private static LayoutInflater   inflater = null;
    private SimpleDateFormat        dateFormat;
    /**
     * Static, so the last value read by any instance is shared; it is refreshed at the start of
     * every getView.
     */
    private static boolean          unitsKm;

    public TripsAdapter(Context context, List<ParseObject> trips) {
        this.context = context;
        // Copying means later changes to the caller's list do not reach this adapter.
        this.trips = new ArrayList<>(trips);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int i) {
        return trips.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /* Load preference for display in kilometers or miles*/
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        unitsKm = prefs.getBoolean("isUnitsKm", true);
        if (unitsKm) {
            // Kilometre users get a day-month, 24-hour format; mile users get month-day, 12-hour
            // with AM/PM.
            dateFormat = new SimpleDateFormat("dd-MM HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("MM-dd hh:mm aa");
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.trip_item, null);
            holder = new ViewHolder();
            holder.gradeText = (TextView) convertView.findViewById(R.id.grade_text_view);
            holder.dateText = (TextView) convertView.findViewById(R.id.date_text_view);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text_view);
            holder.distanceText = (TextView) convertView.findViewById(R.id.distance_text_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        long ts = trips.get(position).getLong("startAt");
        Date d = new Date(ts);

        if (trips.get(position) != null) {
            holder.gradeText.setText(String.valueOf(trips.get(position).getInt("grade")));

            holder.dateText.setText(dateFormat.format(d));
            // The millisecond difference is divided by 1000 to pass seconds; for example, 90000 ms
            // gives 90.
            holder.timeText.setText(KarzUtils.formatDuration((trips.get(position).getInt("endAt") - trips.get(position).getInt("startAt")) / 1000));

            // String.valueOf turns a missing distance into "null", which marks the trip as having
            // no result; isEnabled uses the same test.
            if (String.valueOf(trips.get(position).get("distance")).equals("null")) {
                holder.distanceText.setText(context.getString(R.string.tripNoResult));
                setTextColors(holder, false);
            } else {
                if (unitsKm) {
                    // Distance is cast to Integer, so the stored value must be an integer.
                    holder.distanceText.setText(KarzUtils.formatDistance((Integer) trips.get(position).get("distance"), context));
                } else {
                    holder.distanceText.setText(KarzUtils.formatDistanceMiles((Integer) trips.get(position).get("distance"), context));
                }
                setTextColors(holder, true);
            }


        }
        return convertView;

    }

    /**
     * Colors all four fields together on every bind, because recycled rows keep the color from
     * their last use.
     */
    private void setTextColors(ViewHolder holder, boolean hasResult) {
        int color = hasResult? blackColor : grayColor;
        holder.distanceText.setTextColor(color);
        holder.gradeText.setTextColor(color);
        holder.timeText.setTextColor(color);
        holder.dateText.setTextColor(color);
    }

    /**
     * Uses the same "null" distance test as getView, so gray rows are also not clickable in the
     * list.
     */
    @Override
    public boolean isEnabled(int position) {
        //Return false if this row has no distance result
        return !String.valueOf(trips.get(position).get("distance")).equals("null");
    }

    /**
     * Caches a row's four text views in its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView gradeText;
        TextView dateText;
        TextView timeText;
        TextView distanceText;
    }
}
