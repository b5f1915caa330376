/*
 * Lists up to 100 trips recorded on behalf of one driver, newest first. The driver name comes from
 * saved state or the launching intent's "driver" extra and is saved again on recreation. A
 * LoadTripsTask runs from onCreate and again on each refresh menu tap. It shows a progress dialog
 * and queries the Trip table on a background thread, then either fills the list through
 * TripsAdapter or shows a not-found dialog. The latest task and the dialog are kept in fields so
 * onDestroy can cancel the task and close the dialog.
 */
package io.elnenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

import java.util.List;

public class TripsHistoryActivity extends Activity implements SupportConfig {
    /**
     * Written by the background query and read in onPostExecute; it stays null until a query
     * succeeds.
     */
    List<ParseObject> trips;
    private ProgressDialog progressDialog;
    private ListView listView;
    /**
     * The trip last opened from the list.
     */
    public static ParseObject selectedTrip;
    private TripsAdapter tripsAdapter;
    String driverName;
    Context context;
    /**
     * Holds only the latest task; a refresh replaces it without cancelling the one before.
     */
    private LoadTripsTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trips_history);
        this.context = this;
        KarzUtils.logInfo("TripsHistoryActivity.onCreate(" + ParseHelper.getUserName() + ")");
        if (savedInstanceState != null)
            driverName = savedInstanceState.getString("driver");
        else
            driverName = getIntent().getExtras().getString("driver");
        loadTask = new LoadTripsTask();
        loadTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        KarzUtils.logInfo("TripsHis SaveInstance");
        savedInstanceState.putString("driver", driverName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_refresh) {
            KarzUtils.logInfo("Refresh selected!");
            // A fresh task on every refresh, as an AsyncTask runs only once.
            loadTask = new LoadTripsTask();
            loadTask.execute();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task skips onPostExecute, which would show its dialog on this gone screen.
        loadTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    class LoadTripsTask extends AsyncTask<Void, Void, Void> {
        final TripsHistoryActivity activity = TripsHistoryActivity.this;

        private LoadTripsTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task replaces the shared progressDialog field, which onPostExecute and
            // onDestroy close.
            progressDialog = new ProgressDialog(TripsHistoryActivity.this);
            progressDialog.setTitle("");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Trip");
            // Sorted by creation time, newest first, and capped at 100 rows, so older trips beyond
            // that are not listed.
            query.orderByDescending("_created_at");
            query.setLimit(100);
            // Matches the onBehalf field against the driver object that ParseHelper finds by name.
            query.whereEqualTo("onBehalf", ParseHelper.getInstance(null).driverByName(driverName));
            try {
                trips = query.find();
                KarzUtils.logInfo("Num=" + trips.size());
            } catch (ParseException e) {
                KarzUtils.logInfo("Error" + e.getMessage());
                e.printStackTrace();
            }
            // log trip history view
            Answers.getInstance().logCustom(new CustomEvent("ViewTripHistory")
                    .putCustomAttribute("UserName",ParseHelper.getUserName()));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // To show trips in list
            if (trips != null && trips.size() > 0) {
                listView = (ListView) findViewById(R.id.listview);
                tripsAdapter = new TripsAdapter(TripsHistoryActivity.this, trips);
                listView.setAdapter(tripsAdapter);
                // Item clicks go to TripsItemClickListener, which is given this task.
                listView.setOnItemClickListener(new TripsItemClickListener(this));
            } else {
                // A null or empty list shows the not-found dialog. Its button is handled by
                // TripsHistoryDialogClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.not_found_trips));
                builder.setNeutralButton(getString(R.string.ok_choice), new TripsHistoryDialogClickListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
                KarzUtils.logInfo("not found any stats for driver " + driverName);
            }
        }
    }
}
