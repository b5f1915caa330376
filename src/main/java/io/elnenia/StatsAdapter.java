/*
 * Feeds a list with four fixed rows of driving statistics taken from one ParseObject: highway and
 * urban driving, each split into day and night. Each row reads a time field and a distance field
 * from that object, formats them with KarzUtils, and shows "-" for any field that is absent. The
 * distance format follows the "isUnitsKm" preference, which is read again on every getView, so a
 * change of units appears the next time a row is drawn.
 */
package io.elnenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class StatsAdapter extends BaseAdapter implements SupportConfig {

	/**
	 * The single source for every row; getItem returns it for any position.
	 */
	ParseObject stats;
	Context context;
	/**
	 * Static, so all adapters share it, and each new adapter replaces it with its own context's
	 * inflater.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Overwritten from preferences at the start of each getView, so every row uses the value read
	 * just before it is filled.
	 */
	private static boolean useKm;

	public StatsAdapter(Context context, ParseObject stats) {
		this.context = context;
		this.stats = stats;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// Always four rows, one per road and light combination, whatever the stats object
		// contains.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		return stats;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled views are refilled, so each case below sets every image and text; otherwise an
		// older row's values would remain.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stats_item, null);
		}

		ImageView timeImage = (ImageView) convertView
				.findViewById(R.id.image_view_time_image);
		ImageView wayImage = (ImageView) convertView
				.findViewById(R.id.image_view_way_image);
		TextView timeText = (TextView) convertView
				.findViewById(R.id.text_view_time_text);
		TextView wayText = (TextView) convertView
				.findViewById(R.id.text_view_way_text);
		TextView distance = (TextView) convertView
				.findViewById(R.id.text_view_distance);
		TextView time = (TextView) convertView.findViewById(R.id.text_view_time);
		
		// The same preferences file MainActivity uses, named after its class; a missing
		// "isUnitsKm" counts as kilometres.
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
		useKm = prefs.getBoolean("isUnitsKm", true);

		// Rows: highway day, highway night, urban day, urban night
		switch (position) {

		case 0:
			timeImage.setImageResource(R.drawable.day);
			wayImage.setImageResource(R.drawable.highway);
			timeText.setText(R.string.day);
			wayText.setText(R.string.highway);
			// intValue drops any fraction, so a stored 95.7 is formatted as 95. A missing key
			// shows "-" without calling the formatter.
			time.setText(stats.getNumber("intr_day_time") == null ? "-" : KarzUtils.formatDuration(stats.getNumber("intr_day_time").intValue()));
			// The same stored value goes to formatDistanceMiles instead of formatDistance when
			// useKm is false.
			if (useKm)
				distance.setText(stats.getNumber("intr_day_dist") == null ? "-" : KarzUtils.formatDistance(stats.getNumber("intr_day_dist").intValue(), context));
			else
				distance.setText(stats.getNumber("intr_day_dist") == null ? "-" : KarzUtils.formatDistanceMiles(stats.getNumber("intr_day_dist").intValue(), context));
			break;

		case 1:
			timeImage.setImageResource(R.drawable.night);
			wayImage.setImageResource(R.drawable.highway);
			timeText.setText(R.string.night);
			wayText.setText(R.string.highway);
			time.setText(stats.getNumber("intr_night_time") == null ? "-" : KarzUtils.formatDuration(stats.getNumber("intr_night_time").intValue()));
			if (useKm)
				distance.setText(stats.getNumber("intr_night_dist") == null ? "-" : KarzUtils.formatDistance(stats.getNumber("intr_night_dist").intValue(), context));
			else
				distance.setText(stats.getNumber("intr_night_dist") == null ? "-" : KarzUtils.formatDistanceMiles(stats.getNumber("intr_night_dist").intValue(), context));
			break;

		// Urban rows switch the way icon and text to urban and read the urbn_* fields; position 2
		// is the daytime row.
		case 2:
			timeImage.setImageResource(R.drawable.day);
			wayImage.setImageResource(R.drawable.urban);
			timeText.setText(R.string.day);
			wayText.setText(R.string.urban);
			time.setText(stats.getNumber("urbn_day_time") == null ? "-" : KarzUtils.formatDuration(stats.getNumber("urbn_day_time").intValue()));
			if (useKm)
				distance.setText(stats.getNumber("urbn_day_dist") == null ? "-" : KarzUtils.formatDistance(stats.getNumber("urbn_day_dist").intValue(), context));
			else
				distance.setText(stats.getNumber("urbn_day_dist") == null ? "-" : KarzUtils.formatDistanceMiles(stats.getNumber("urbn_day_dist").intValue(), context));
			break;

		case 3:
			timeImage.setImageResource(R.drawable.night);
			wayImage.setImageResource(R.drawable.urban);
			timeText.setText(R.string.night);
			wayText.setText(R.string.urban);
			time.setText(stats.getNumber("urbn_night_time") == null ? "-" : KarzUtils.formatDuration(stats.getNumber("urbn_night_time").intValue()));
			if (useKm)
				distance.setText(stats.getNumber("urbn_night_dist") == null ? "-" : KarzUtils.formatDistance(stats.getNumber("urbn_night_dist").intValue(), context));
			else
				distance.setText(stats.getNumber("urbn_night_dist") == null ? "-" : KarzUtils.formatDistanceMiles(stats.getNumber("urbn_night_dist").intValue(), context));
			break;


		}

		return convertView;
	}

}
