/*
 * Shows one driver's valuation and stats, reloading them each time the screen resumes. After a
 * recreation the driver name comes from the saved state, and otherwise from the launching intent's
 * "driver" extra; onSaveInstanceState saves it again. onResume starts a LoadStatsTask, which shows
 * a progress dialog and looks the driver up through ParseHelper on a background thread. Back on
 * the UI thread it fills the valuation view and the list, or shows a not-found dialog.
 */
package io.elnenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseObject;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class StatsActivity extends Activity implements SupportConfig {
    private ProgressDialog progressDialog;
    private ParseObject stats;
    private Context context;
    private TextView valuationView;
    private String driverName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KarzUtils.logInfo("StatsActivity onCreate");
        setContentView(R.layout.activity_stats);
        context = this;
        valuationView = (TextView) findViewById(R.id.text_view_valuation);
        if (savedInstanceState != null) {
            driverName = savedInstanceState.getString("driver");
        } else {
            driverName = getIntent().getExtras().getString("driver");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        KarzUtils.logInfo("StatsActivity SaveInstance");
        savedInstanceState.putString("driver", driverName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KarzUtils.logInfo("StatsActivity onResume");
        // A new task is built on each resume because an AsyncTask can run only once.
        new LoadStatsTask().execute();
    }

    class LoadStatsTask extends AsyncTask<Void, Void, Void> {
        final StatsActivity statsActivity = StatsActivity.this;
        // Each task has its own dialog, so one started on a later return does not hide this one.
        ProgressDialog progressDialog;

        private LoadStatsTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(StatsActivity.this);
            progressDialog.setTitle("");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            // Sets the activity's stats field, which onPostExecute reads after this returns; null
            // means no record for the name. The background fetch is started but not waited for.
            stats = ParseHelper.getInstance(null).driverByName(driverName);
            if (stats != null)
                stats.fetchInBackground();
            // log stats view
            Answers.getInstance().logCustom(new CustomEvent("ViewStats")
                    .putCustomAttribute("UserName",ParseHelper.getUserName()));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (stats != null) { // can be null if could not find table record
                // show valuation
                valuationView.setText(stats.getNumber("eval") == null ? "-" : (String.valueOf(stats.getInt("eval"))));

                // To show stats in list
                ListView listView = (ListView) findViewById(R.id.listview);
                StatsAdapter statsAdapter = new StatsAdapter(StatsActivity.this, stats);
                listView.setAdapter(statsAdapter);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.not_found_driver));
                // The OK button is handled by StatsExitListener, which is given this task.
                builder.setNeutralButton(getString(R.string.ok_choice), new StatsExitListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
                KarzUtils.logInfo("not found any stats for driver " + driverName);
            }
        }
    }
}
