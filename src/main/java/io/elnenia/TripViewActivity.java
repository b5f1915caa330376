/*
 * Reads the trip id and grade from saved state or the launching intent, shows the grade and
 * queries the TripStats record for that trip through a LoadTripStatsTask. The task and the
 * progress dialog live in fields shared by the lifecycle methods. onStop cancels an unfinished
 * task and closes its dialog, onStart reruns a cancelled one, and onDestroy closes any dialog left
 * showing. A found record fills a list through TripDetailsAdapter, and no record brings an error
 * dialog. The map button and menu open WebViewActivity for the trip, and the help item opens a
 * URL.
 */
package io.elnenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the grade and stats of one trip. The stats are loaded when the activity is created, and
 * again on return to a screen left while they were loading.
 */
public class TripViewActivity extends android.support.v7.app.AppCompatActivity implements SupportConfig {
    private ProgressDialog progressDialog;
    private String tripId;
    private TextView gradeView;
    private int tripGrade;
    private List<ParseObject> tripStats;
    private TripDetailsAdapter statsAdapter;
    private ListView listView;
    private Context context;
    private LoadTripStatsTask loadTask;
    private long tripStartTime;
    /**
     * Day and month as two digits each, then 24-hour hours and minutes, with no year.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_view);
        gradeView = (TextView) findViewById(R.id.total_grade_text_view);
        if (savedInstanceState != null) {
            tripId = savedInstanceState.getString("tripId");
            // The grade is 0 when the key is missing.
            tripGrade = savedInstanceState.getInt("tripGrade",0);
        }
        else {
            tripId = getIntent().getStringExtra("tripId");
            tripGrade = getIntent().getIntExtra("tripGrade",0);
        }

        // For example, a grade of 85 shows as "85 /100".
        gradeView.setText(String.format("%s /100", String.valueOf(tripGrade)));
        // Read from the intent in both cases. A value of 0, the default when the extra is missing,
        // leaves the title unchanged.
        tripStartTime = getIntent().getLongExtra("tripStartTime",0);
        if (tripStartTime != 0)
            setTitle(getTitle().toString() + " [" + dateFormat.format(new Date(tripStartTime)) + "]");

        this.context = this;
        KarzUtils.logInfo("TripsViewActivity.onCreate(" + ParseHelper.getUserName() + ")");

        FloatingActionButton mapFab = (FloatingActionButton)findViewById(R.id.mapFab);
        mapFab.setClickable(true);
        mapFab.setOnClickListener(new TripViewClickListener(this));
        // Kept in a field so that onStop can cancel it and onStart can run it again.
        loadTask = new LoadTripStatsTask();
        loadTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        KarzUtils.logInfo("TripView SaveInstance");
        super.onSaveInstanceState(savedInstanceState);
        // Written into the same bundle after super, so these values are still saved with the
        // state.
        savedInstanceState.putString("tripId", tripId);
        savedInstanceState.putInt("tripGrade", tripGrade);
        savedInstanceState.putLong("tripStartTime", tripStartTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_trip_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                openMap();
                break;
            case R.id.action_help:
                openHelp();
                break;
        }

        // Both handled items still pass on to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void openHelp() {
        // Opens the help URL with whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.help_url)));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A load cut short by leaving the screen runs again.
        if (loadTask.isCancelled()) {
            loadTask = new LoadTripStatsTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so an unfinished
        // load closes its progress dialog here.
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Covers both PENDING and RUNNING tasks; cancel(true) also interrupts the background
            // thread if the query is still running.
            loadTask.cancel(true);
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing at destruction, for example one from a load that finished
        // or failed without onStop closing it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    final void openMap() {
        // The map screen gets only the trip id; a ViewMap event tagged with user and trip follows
        // the launch.
        Intent mapIntent = new Intent(this, WebViewActivity.class);
        mapIntent.putExtra("tripId", tripId);
        startActivity(mapIntent);
        Answers.getInstance().logCustom(new CustomEvent("ViewMap")
                .putCustomAttribute("UserName", ParseHelper.getUserName())
                .putCustomAttribute("TripId", tripId));
    }

    class LoadTripStatsTask extends AsyncTask<Void, Void, Void> {
        final TripViewActivity activity = TripViewActivity.this;

        private LoadTripStatsTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TripViewActivity.this);
            progressDialog.setTitle("");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            // The filter is on "tripid" pointing at this screen's trip. With a limit of 1, at most
            // one record comes back.
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("TripStats");
            query.setLimit(1);
            // createWithoutData builds a pointer from the id alone, so the Trip itself need not be
            // fetched to filter on it.
            query.whereEqualTo("tripid", ParseObject.createWithoutData("Trip", tripId));
            try {
                tripStats = query.find();
                KarzUtils.logInfo("found " + tripStats.size() + " stats for trip");
            } catch (ParseException e) {
                KarzUtils.logInfo("Error" + e.getMessage());
                e.printStackTrace();
                KarzUtils.reportError(e, "parse_trip_stats");
                loadTask.cancel(true);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            // log trip view
            Answers.getInstance().logCustom(new CustomEvent("ViewTrip")
                    .putCustomAttribute("UserName",ParseHelper.getUserName())
                    .putCustomAttribute("TripId",tripId));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // To show stats in list
            if (tripStats.size() > 0) {
                listView = (ListView) findViewById(R.id.listview);
                statsAdapter = new TripDetailsAdapter(TripViewActivity.this, tripStats.get(0)); // send just the first one
                listView.setAdapter(statsAdapter);
                // Item clicks go to TripItemClickListener, which is given this task.
                listView.setOnItemClickListener(new TripItemClickListener(this));
            } else {
                // An empty result shows an error dialog. Its button is handled by
                // TripViewDialogClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.not_found_stats));
                builder.setNeutralButton(getString(R.string.ok_choice), new TripViewDialogClickListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
                KarzUtils.logInfo("not found any stats for trip " + tripId);
            }

        }
    }
}
