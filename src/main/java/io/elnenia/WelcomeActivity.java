/*
 * Welcome screen with two modes chosen by the "type" extra, which survives recreation through the
 * saved state. For "MsgObsolete" it shows the passed message and turns the proceed button into a
 * link that opens "dl_url" in a browser. For any other type, a ConfigLoadTask fetches a text file
 * through ParseHelper under a progress dialog, then shows the text and enables the proceed button,
 * which leads to WelcomeContinueClickListener.
 */
package io.elnenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.UnsupportedEncodingException;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class WelcomeActivity extends Activity implements SupportConfig {

	Button proceedButton;
	Context context;

	TextView cloudMsgView;
	ConfigLoadTask configTask;
	String welcomeType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KarzUtils.logInfo("onCreate welcome");
		setContentView(R.layout.welcome);

		context = this;
		
		Intent intent = getIntent();

		if (savedInstanceState != null) {
			KarzUtils.logInfo("SaveInstance recover welcome");
			welcomeType = savedInstanceState.getString("type");
		} else
			welcomeType = intent.getStringExtra("type");

		TextView userName = (TextView) findViewById(R.id.txtuser);
		cloudMsgView = (TextView) findViewById(R.id.textViewCloudMsg);
		proceedButton = (Button) findViewById(R.id.proceed);

		// Stays disabled until the config text arrives, or until the obsolete branch below enables
		// it.
		proceedButton.setEnabled(false);
		userName.setText(ParseHelper.getUserName());


		if (welcomeType.equals("MsgObsolete"))
		{
			// A newline is appended, so "Update needed" is shown as "Update needed\n".
			String welcomeMsg = intent.getStringExtra("msg") + "\n";
			cloudMsgView.setText(welcomeMsg);
			proceedButton.setText(getString(R.string.download));
			proceedButton.setEnabled(true);
			final String downloadLink = intent.getStringExtra("dl_url");
			proceedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
					startActivity(browserIntent);
				}
			});
		}
		else
		{
			configTask = new ConfigLoadTask();
			configTask.execute();

			proceedButton.setOnClickListener(new WelcomeContinueClickListener(this));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		KarzUtils.logInfo("WelcomeActivity SaveInstance");

		outState.putString("type", welcomeType);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {

		KarzUtils.logInfo("onBackPressed welcome");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.ask_if_exit);
		builder.setCancelable(false);
		// The button roles are swapped: the positive button cancels and stays, and the negative
		// one exits. Back presses and outside taps can't close this dialog.
		builder.setPositiveButton(R.string.cancel_choice, new ExitCancelClickListener(this));

		builder.setNegativeButton(R.string.exit_choice, new ExitConfirmClickListener(this));

		AlertDialog exitDialog = builder.create();
		exitDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		KarzUtils.logInfo("onResume welcome");
		// A load cut short by leaving the screen runs again.
		if (configTask != null && configTask.isCancelled()) {
			configTask = new ConfigLoadTask();
			configTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled AsyncTask skips onPostExecute. So an unfinished load closes its progress
		// dialog here, and onResume starts it again.
		if (configTask != null && configTask.getStatus() != AsyncTask.Status.FINISHED) {
			configTask.cancel(true);
			configTask.progressDialog.dismiss();
		}
	}


	/**
	 * Returns true when KarzUtils reports a network. Otherwise it shows a non-cancelable
	 * no-connection dialog whose only button is exit, and returns false.
	 */
	final boolean checkConnection(final Context context) {
    	
    	if (!KarzUtils.isNetworkConnected(context)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setMessage(getString(R.string.no_internet_connection))
    				.setCancelable(false);


    		builder.setNeutralButton(getString(R.string.exit_choice), new ExitFinishClickListener(this));

    		AlertDialog alert = builder.create();
    		alert.show();

    		return false;
    	}

    	return true;
    }

	class ConfigLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Shown from onPreExecute until onConfigLoaded or onStop closes it.
		 */
		ProgressDialog progressDialog;
		/**
		 * Starts empty, so a failed download leaves the message view blank.
		 */
		String configText = "";

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The file name comes from the welcome_msg_cfg_file string resource.
			ParseFile configFile = ParseHelper.getInstance(WelcomeActivity.this).getParseFile(getString(R.string.welcome_msg_cfg_file));

			try
			{
				// The bytes are decoded as UTF-8. Either exception is logged and leaves configText
				// as it was.
				configText = new String(configFile.getData(), "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} catch (ParseException e)
			{
				e.printStackTrace();
				KarzUtils.logInfo(e.getMessage());
			}
			return null;
		}

		/**
		 * Runs on the UI thread before doInBackground, so the loading dialog is already up when
		 * the download starts.
		 */
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(WelcomeActivity.this);
			progressDialog.setTitle("");
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		/**
		 * Closes the progress dialog only if it is still showing, then fills in the message and
		 * enables proceed.
		 */
		protected void onConfigLoaded(Boolean result)
		{
			if (progressDialog != null	&& progressDialog.isShowing())
				progressDialog.dismiss();

			cloudMsgView.setText(configText);
			proceedButton.setEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onConfigLoaded(result);
		}
	}
}
