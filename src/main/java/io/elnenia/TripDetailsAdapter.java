/*
 * List adapter that shows one row for each grade stored on a trip object. The constructor collects
 * the trip's keys that start with "grd_", sorts them, and loads four icon bitmaps once. Each row
 * strips the prefix to get a grade name, picks an icon for that name, looks up a string resource
 * of the same name for the title, and shows the trip's integer for that key out of 100.
 */
package io.elnenia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import io.elnenia.config.SupportConfig;

public class TripDetailsAdapter extends BaseAdapter implements SupportConfig {
    private ParseObject         trip;
    private Context             context;
    private ArrayList<String>   gradeKeys;
    private Bitmap              accIcon;
    private Bitmap              breakIcon;
    private Bitmap              turnIcon;
    private Bitmap              gradeIcon;

    /**
     * Static, so every instance shares it, and each constructor call replaces it with one from its
     * own context.
     */
    private static LayoutInflater inflater = null;

    /**
     * CTOR
     */
    public TripDetailsAdapter(Context context, ParseObject trip) {
        Set<String> keys;

        this.context = context;
        this.trip = trip;
        keys = trip.keySet();
        gradeKeys = new ArrayList<>();
        accIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_acc);
        breakIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_break);
        turnIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_turn);
        gradeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_grade);

        for(String key : keys) {
            if (key.startsWith("grd_")) {
                gradeKeys.add(key);
            }
        }
        // Sorting makes the row order alphabetical by key rather than following the key set's
        // order.
        Collections.sort(gradeKeys);

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return gradeKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return gradeKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View        vi = convertView;
        int         grade;
        String      key; /* key = "grd_xxx" extract name */
        String      name;
        String      title;
        int         id;

        // A recycled row is reused as is; only new rows are inflated, and the three views are
        // looked up again on every call.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.trip_detailed_item, null);
        }

        ImageView image = (ImageView) vi.findViewById(R.id.image_view);
        TextView titleText = (TextView) vi.findViewById(R.id.grade_name_view);
        TextView gradeText = (TextView) vi.findViewById(R.id.grade_text_view);

        key = gradeKeys.get(position);
        // For example, "grd_speeding" gives the name "speeding".
        name = key.substring("grd_".length());
        image.setImageBitmap(iconFor(name));
        grade = trip.getInt(key);
        id = gradeNameId(name);
        // getIdentifier returns 0 when no string resource has that name, so the title falls back
        // to the raw name; for example, "fast_turns" is shown as is.
        title = (id == 0) ? null : context.getString(id);
        titleText.setText((title == null) ? name : title);
        // A grade of 87 shows as "87 /100".
        gradeText.setText(String.format("%s /100", String.valueOf(grade)));

        return vi;
    }


    /**
     * Maps a grade name to its icon: both "braking" and "breaking" get the brake icon, "speeding"
     * reuses the acceleration icon, and any other name gets the generic grade icon.
     */
    private Bitmap iconFor(String name) {
        Bitmap result = gradeIcon;

        if (name.equals("accelerating")) {
            result = accIcon;
        } else if (name.equals("braking") || name.equals("breaking")) {
            result = breakIcon;
        } else if (name.equals("fast_turns")) {
            result = turnIcon;
        } else if (name.equals("speeding")) {
            result = accIcon;
        }

        return result;
    }


    private int gradeNameId(String name) {
        Resources   resources;
        String      packageName;
        int         result;

        resources = context.getResources();
        packageName = context.getPackageName();

        result = resources.getIdentifier(name, "string", packageName);

        return result;
    }
}
