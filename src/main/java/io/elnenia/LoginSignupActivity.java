/*
 * Login and sign-up form that skips itself for users who are already logged in. onCreate binds the
 * views, hides the error texts and OK icons, and pre-fills username and email from device accounts
 * on older Android. It then attaches text watchers and click listeners, each given this activity.
 * onResume checks the current Parse user; for a non-anonymous one, openNextScreen picks the terms,
 * welcome or main screen and finishes. Preferences shared with MainActivity hold the terms
 * approval and the last day the welcome was shown.
 */
package io.elnenia;

import static io.elnenia.Utils.KarzUtils.isBelowMarshmallow;
import static io.elnenia.Utils.KarzUtils.logInfo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;

import io.elnenia.config.SupportConfig;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginSignupActivity extends Activity implements SupportConfig {

	Context context;

	EditText usernameField, passwordField, mailField;
	TextView usernameLabel, mailLabel, passwordLabel;
	TextView usernameError, passwordError, mailError;
	ImageView usernameOkIcon, passwordOkIcon, mailOkIcon;
	ProgressBar progressBar;
	CheckBox showPasswordCheckBox;
	String userName, userPassword, userEmail;
	Button loginButton, signupButton;
	Animation zoomInAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginsignup);
        // Set up the login form.
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        mailField = (EditText) findViewById(R.id.mail);
        progressBar =(ProgressBar) findViewById(R.id.progress_bar);
        showPasswordCheckBox =(CheckBox) findViewById(R.id.checkBoxVisiblePassword);
    	
      //Label
        usernameLabel=(TextView) findViewById(R.id.txtusername);
        mailLabel=(TextView) findViewById(R.id.txtmail);
        passwordLabel=(TextView) findViewById(R.id.txtpassword);
    	
      //Error message
        mailError=(TextView) findViewById(R.id.erroremail);
        passwordError=(TextView) findViewById(R.id.errorpassword);
        usernameError=(TextView) findViewById(R.id.errorusername);

        //event icone ok
       mailOkIcon=(ImageView) findViewById(R.id.imageViewokemail);
       passwordOkIcon=(ImageView) findViewById(R.id.imageViewokpassword);
       usernameOkIcon=(ImageView) findViewById(R.id.imageViewokusername);
      
    //set visibility of error  
    	mailError.setVisibility(View.GONE);
    	usernameError.setVisibility(View.GONE);
    	passwordError.setVisibility(View.GONE);
    	
    	 
    	//set visibility of icone ok
        mailOkIcon.setVisibility(View.INVISIBLE);
        usernameOkIcon.setVisibility(View.INVISIBLE);
        passwordOkIcon.setVisibility(View.INVISIBLE);
     
    	zoomInAnimation =AnimationUtils.loadAnimation(this, R.anim.zoom_in_launch);  
    	
    	// Stays visible until onResume decides the user must remain on this screen.
    	progressBar.setVisibility(View.VISIBLE);
        
        showPasswordCheckBox.setText(R.string.checkboxtxt);
        // Auto fill user name and mail
        fillAccountFields(usernameField, mailField);
        logInfo("Karz LoginSignupActivity: onCreate. User: " + usernameField.getText().toString());
        
        loginButton =(Button) findViewById(R.id.login) ;
        signupButton=(Button) findViewById(R.id.signup) ;
        context=this;
        
        // add listener to the link button
        loginButton.setOnClickListener( new LoginClickListener(this));
      //add listener to .EditTExt
        EmailWatcher watcherEmail =new EmailWatcher(this);
        mailField.addTextChangedListener(watcherEmail);
        PasswordWatcher watcherPassword =new PasswordWatcher(this);
        passwordField.addTextChangedListener(watcherPassword);
        UserNameWatcher watcherUsername =new UserNameWatcher(this);
        usernameField.addTextChangedListener(watcherUsername);
        
    // add listener to the link signuo
        signupButton.setOnClickListener( new SignupClickListener(this));
      
    //add listener to checbox
        showPasswordCheckBox.setOnCheckedChangeListener( new PasswordVisibilityListener(this));
   
    }

    //Test if it contains only allowed characters
    final boolean isSafeText(Context context, String txt) {
    	// Accepts only letters, digits and _ . @ # !; for example "ab_1!" passes and "a b" fails
    	// on the space. An empty string returns false even though the pattern would match it.
    	Pattern pattern;
    	Matcher matcher;
    	  
    	final String SAFETXT_PATTERN=
    			"^[a-zA-Z0-9_\\.@#!]*$";
    	pattern = Pattern.compile(SAFETXT_PATTERN);
        	
    	matcher = pattern.matcher(txt);
    	return (txt==null || txt.equals("")) ?
    			false : matcher.matches();
    }

    //test email and username
    final boolean isValidEmail(String s) {
    	Pattern pattern;
    	Matcher matcher;
    	
    	final String EMAIL_PATTERN = 
    			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
    			+"[A-Za-z0-9-\\+]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    	
    	pattern = Pattern.compile(EMAIL_PATTERN);
    	 
    	matcher = pattern.matcher(s);
        return matcher.matches();
    }

    final boolean isValidUsername(String s) {
    	Pattern pattern;
    	Matcher matcher;
    	
    	// One or more letters or digits followed by 3 to 20 characters of any kind, matched
    	// against the whole string, so at least four characters starting with a letter or digit:
    	// "ab" fails, "ab12" passes.
    	final String USERNAME_PATTERN = 
    			"(([a-zA-Z0-9]+).{3,20})";
    	
    	pattern = Pattern.compile(USERNAME_PATTERN);
    	 
    	matcher = pattern.matcher(s);  	
    	return matcher.matches();
    }

    // Test if the user is already registered and if so open the next screen
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	    // Checks up to five times and stops at the first check that finds a linked user, so
    	    // openNextScreen runs at most once per resume.
    	    boolean needToOpenNextScreen=false;
    		for (int i=0; i<5 && !needToOpenNextScreen; i++) {
    	    	if (isUnlinkedUser(this)) {
    	    		needToOpenNextScreen=true;
    	    		openNextScreen();	
    	    	}
    		}
    	// Only users who stay on this form get the progress bar hidden.
    	if (!needToOpenNextScreen)
    		progressBar.setVisibility(View.INVISIBLE);	

    }

    final void openNextScreen(){
    	Intent intent;
    	// Order matters: shouldShowWelcome records today when called, so it is reached only after
    	// the terms are approved.
    	if (!hasApprovedTerms()) {
			intent = new Intent(this, TermsOfUseActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the target forward instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
    	} else if (shouldShowWelcome()){
			intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("type", "MsgWelcome");
			startActivity(intent);
        } else {
			intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
    	}
    	// Closes the form on every branch.
    	finish();
    }

    private boolean hasApprovedTerms() {
    	SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    	// A missing key counts as not approved.
    	boolean termsOfUseApproved = sharedPref.getBoolean("termsApproved", false);
    	logInfo("termsOfUseApproved=" + termsOfUseApproved);
    	return termsOfUseApproved;
    }

    private boolean shouldShowWelcome() {
    	SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
		Calendar now = Calendar.getInstance();
		int nowDay = now.get(Calendar.DAY_OF_YEAR);
		// The default is yesterday's day number, so a first run always shows the welcome. For
		// example, stored 45 and today 46 gives true and stores 46; a second call on day 46 then
		// gives false.
		int lastDaySeenWelcome = sharedPref.getInt("lastDaySeenWelcome", now.get(Calendar.DAY_OF_YEAR)-1);
		boolean needToSeeWelcome = (lastDaySeenWelcome != nowDay);
		logInfo("needToSeeWelcome="+needToSeeWelcome);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("lastDaySeenWelcome", nowDay);
		editor.apply();
		return needToSeeWelcome;
    }
   
    private boolean isUnlinkedUser(Context context) {
        boolean unlinkedUser=false;
        // True only when a Parse user exists and is not linked as anonymous; a null user is logged
        // and counts as false.
        if (ParseHelper.currentUser()==null) {
        	logInfo("Parse User==null:-(");
    	} else if (!ParseAnonymousUtils.isLinked(ParseHelper.currentUser())) {
    		unlinkedUser=true;
    	} 
        return unlinkedUser;
    }

    @Override
    public void onBackPressed() {
    	// The dialog cannot be cancelled, so the user must pick one of its two buttons: positive
    	// is the cancel choice, negative the exit choice.
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle(R.string.ask_if_exit);
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.cancel_choice, new CancelExitListener(this));
    	builder.setNegativeButton(R.string.exit_choice, new ConfirmExitListener(this));
    	AlertDialog alertDialog=builder.create();
    	alertDialog.show();
    }

	private void fillAccountFields(EditText textUsername, EditText textAccount) {
		// Returns early on Marshmallow and later, and also when GET_ACCOUNTS is not granted,
		// leaving both fields as they were.
		if (!isBelowMarshmallow()) return;		// Not supported
		String possibleEmail = null;
		AccountManager am = (AccountManager) this.getSystemService(Context.ACCOUNT_SERVICE);
    	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
    		return;
    	}
		Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            // A Google account is preferred; otherwise the first account is used, and with no
            // accounts the device's ANDROID_ID.
            if (account.type.equalsIgnoreCase("com.google")) {
                possibleEmail = account.name;
                break;
            }
        }
        if (possibleEmail == null) {
        	if (accounts.length > 0) {
        		// Get first account
        		possibleEmail = accounts[0].name;
        	} else {
				possibleEmail = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        	}
        }
        String[] tmpName = possibleEmail.split("@");
        textAccount.setText(possibleEmail);
        textUsername.setText(tmpName[0]);
	}

}
