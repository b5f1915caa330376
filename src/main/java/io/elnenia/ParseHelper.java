package io.elnenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseACL;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

/**
 * Responsible for interacting with parse
 */
public class ParseHelper implements SupportConfig {

    /**
     * Log tag for every message from this class.
     */
    private static final String TAG = "KarzDefs";

    /**
     * The single instance, created lazily by getInstance.
     */
    private static ParseHelper instance = null;
    private ParseConfig config;
    List<ParseObject>  drivers; // Driver object belonging to current user
    SharedPreferences prefs = null;

    private ParseHelper() {}

    /**
     * SingleTon impl
     */
    public static synchronized ParseHelper getInstance(Context ctxt) {
        // Synchronized so init runs exactly once. The first call blocks on network requests and
        // may end the process.
        if (instance == null) {
            instance = new ParseHelper();
            instance.init(ctxt);
        }
        return instance;
    }



    /**
     * INit - instance including query drive ownership for current user
     */
    private void init(Context ctxt) {
        KarzUtils.log(Log.INFO, TAG, "KarzCloud creation");
        // The same preferences file the activities use.
        prefs = ctxt.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        // Starts empty, so spinner code works even if the driver query fails.
        drivers = new ArrayList<>();

        try {
            // Set the default Parse ACL
            ParseACL defaultACL = new ParseACL();
            // New objects default to admins-role read and write. The second argument also grants
            // access to the current user.
            defaultACL.setRoleWriteAccess("admins", true);
            defaultACL.setRoleReadAccess("admins", true);
            ParseACL.setDefaultACL(defaultACL, true);
        } catch (Exception e) {
            KarzUtils.log(Log.WARN, TAG, "Parse problem!!! " + e.getMessage());
            showToastAndWait(ctxt, "There was a problem connecting to the server ... Try latter!", Toast.LENGTH_LONG);
            // ACL setup failure exits with code 0 after the toast. A config failure below exits
            // with code 1.
            System.exit(0);
        }

        try {
            // Try to fetch parse config
            config = ParseConfig.get();
            queryDrivers();
        } catch (Exception e) {
            KarzUtils.log(Log.WARN, TAG, "Parse problem Reading config!");
            showToastAndWait(ctxt, ctxt.getString(R.string.comm_error), Toast.LENGTH_LONG);
            System.exit(1);
        }
    }


    /**
     * Shows a toast and waits so that the user can see the message
     */
    private static void showToastAndWait (Context ctxt, String message, int length) {
        KarzUtils.showToast(ctxt, message, length);
        try {
            // Blocks the calling thread for 4 seconds so the toast is seen before an exit.
            // Interruption is ignored.
            Thread.sleep(4000L);
        } catch (InterruptedException e) {
            ;
        }
    }


    /**
     * Query Parse for the available Drivers owned by the current user
     * QUERY: to get all DRIVERS for the current user
     *   SELECT d FROM Driver, _USER u
     *   WHERE d.owner = u
     *   AND u.username = <current username>
     */
    private void queryDrivers() {
        KarzUtils.log(Log.INFO, TAG, "Querying drivers...");

        // Select <user> from _User where user.username = currentUser
        ParseQuery<ParseUser> userQuery = new ParseQuery<>("_User");
        String currUsername = getUserName();
        userQuery.whereEqualTo("username", currUsername);

        // Select d from Driver where d.owner = user
        ParseQuery<ParseObject> query = new ParseQuery<>("Driver");
        // At most 50 drivers are returned.
        query.setLimit(50);
        query.whereMatchesQuery("owner", userQuery);

        // Run query
        try {
            // Replaces the whole list with the query result.
            drivers = query.find();

            // An empty result runs a second query to report whether the user is missing or just
            // has no drivers. Both cases are only reported, never thrown to the caller.
            if(drivers.size() > 0) {
                KarzUtils.log(Log.INFO, TAG, "Found "+ drivers.size() + " drivers");
            } else {
                // Was a user object found?
                if (userQuery.find().size()==0) {
                    throw new Exception("Not found user with name: " + currUsername);
                } else {
                    throw new Exception("Found 0 drivers for user: " + currUsername);
                }
            }

        } catch (Exception e) {
            KarzUtils.reportError(e, "could not load drivers:" + e.getMessage());
        }

    }

    /**
     * Names are added in list order, so spinner positions equal indices in drivers.
     */
    public void populateSpinner(Spinner spinner) {
        if (spinner != null) {
            List<String> names = new ArrayList<>(drivers.size());

            for (ParseObject driver : drivers) {
                names.add((String) driver.get("name"));
            }
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item,  names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // With nothing saved, the current username is looked up as the driver name.
            String lastDriverName = prefs.getString("lastDriverChosen",ParseHelper.getUserName());
            // findDriverPosition gives -1 when no name matches.
            spinner.setSelection(findDriverPosition(lastDriverName)); /* Keep last used driver position */
        }
    }


    /**
     * driverName must not be null. Returns the first match, or -1.
     */
    public int findDriverIndex(String driverName) {
        // Linear search over the drivers
        int i = 0;
        for (i=0; i<drivers.size(); i++) {
            if (driverName.equals(drivers.get(i).get("name"))) {
                return i;
            }
        }
        return -1; // not found
    }


    /**
     * Assume that find Driver will be called when a sure that the array has already been loaded
     */
    public ParseObject driverByName(String driverName) {
        // Every driver must have a name or the cast and compare fail. Returns null when nothing
        // matches.
        for (ParseObject res : drivers) {
            if (((String) res.get("name")).compareTo(driverName) == 0) {
                return res;
            }
        }
        // If driver is not found return null basically means null is expected to be handled
        KarzUtils.log(Log.WARN, TAG, "Selected driver is undefined: "+driverName+" (out of " + drivers.size() + ")");
        return null;
    }

    public int findDriverPosition(String lastDriver) {
        // Linear search over the drivers
        int i = 0;
        for (i=0; i<drivers.size(); i++) {
            // compareTo equal to 0 matches exactly the strings equals would.
            if (((String) drivers.get(i).get("name")).compareTo(lastDriver) == 0) {
               return i;
           }
        }
        return -1;
    }

    /**
     * Add a driver name to current user. Note that Driver Name can bot repeat it self
     * @return true if command was passed to Server
     */
    public boolean addDriver(Context context, String name, boolean first,  Spinner spinner) {
        // An empty name is always rejected. Unless first is set, the list must be non-empty and
        // the name new. For example, first=false with no drivers returns false.
        if (name.length() == 0 || (!first && drivers.size() == 0) || (!first && findDriverIndex(name) != -1)) { // Empty name, or (unless first) empty driver list or name already in the list, so reject
            return false;
        } else {
            final ParseObject newDriver = new ParseObject("Driver");
            // Query current user
            newDriver.put("owner", ParseHelper.currentUser());
            newDriver.put("name", name);
            // Save new object
            newDriver.saveInBackground(new DriverSaveCallback(this, context, newDriver, spinner));
        }
        return true;
    }

    /**
     * Logout from parse
     */
    public void logOut(Context context) {
        ParseUser.logOut();
        // Move to the login screen
        Intent intent = new Intent(context, LoginSignupActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, leaving only the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
}


    /**
     * Upload file to Parse
     * @param zipFileName relative file name (Zip) in the app directory
     */
    public static ParseFile uploadFile(String zipFileName) {
        // Returns null if the file cannot be opened, read or saved. The whole file is held in
        // memory and saved synchronously.
        ParseFile zipFile=null;

        // Load the data into a byte array
        File file = new File(KarzUtils.getAppDir()+zipFileName);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return zipFile; /* Error reading file (return null) */
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = fin.read(buffer)) != -1)
                outStream.write(buffer, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            return zipFile; /* Error reading file (return null) */
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] data = outStream.toByteArray();

        zipFile = new ParseFile(zipFileName, data, "application/zip");
        KarzUtils.log(Log.DEBUG, TAG, "Uploading file " + zipFileName + " synchronously");
        try {
            // A failed save keeps the local file and returns null.
            zipFile.save();
        } catch (ParseException e) {
            e.printStackTrace();
            return null; /* Error saving file (return null) */
        }

        // Delete file locally
        KarzUtils.log(Log.INFO, TAG, "Deleting file " + zipFileName);
        if (!file.delete()) { // If failed to delete file
            KarzUtils.log(Log.WARN, TAG, "Failed to delete file locally...");
        }
        return zipFile;
    }

    /**
     * Helper method to return the user's inforamtion
     *
     * @return currentUser
     */
    public static ParseUser currentUser() {
        return ParseUser.getCurrentUser();
    }


    public static String getUserName() {
        // Returns an empty string and reports an error when nobody is logged in.
        String result;

        ParseUser user = ParseHelper.currentUser();
        if (user != null) {
            result = user.getUsername();
        } else {
            KarzUtils.reportError(new Exception("No current user"), "no_curr_user");
            result = "";
        }
        return result;
    }

    public int obsoleteVersion(){
        // Reads the ObsoleteAppVer config value.
        return getInt("ObsoleteAppVer");
    }


    /* RAW access */

    public int getInt(String param) {
        // Reads the config fetched in init. A missing key gives 0.
        return config.getInt(param);
    }

    public String getString(String param) {
        return config.getString(param);
    }

    public ParseFile getParseFile(String config_param) {
        return config.getParseFile(config_param);
    }
}
