/*
 * Exports the app log to a file on a background thread, then, on the UI thread, emails it as an
 * attachment through KarzUtils.sendEmail. Development builds send to a single developer address
 * and other builds to SupportConfig.supportEmails. The subject carries the user name and the body
 * is empty. The file is then kept in mainActivity.tmpFile.
 */
package io.elnenia;

import android.os.AsyncTask;

import java.io.File;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

class SendLogsTask extends AsyncTask<Void, Void, File>
{
    final MainActivity mainActivity;

    SendLogsTask(MainActivity owner)
    {
        mainActivity = owner;
    }

    @Override
    protected File doInBackground(Void... params)
    {
        return buildLogFile();
    }

    @Override
    protected void onPostExecute(File result)
    {
        sendLogs(result);
    }

    protected File buildLogFile(Void... params)
    {
        return KarzUtils.exportLogToFile();
    }

    protected void sendLogs(File result)
    {
        String[] mailRecipients = ParseApplication.isDevelopment() ? new String[]{"developer@mail.example"} : SupportConfig.supportEmails;

        String emailSubject = "Logs from: " + ParseHelper.getUserName();
        String messageText = "";

        KarzUtils.sendEmail(mailRecipients, emailSubject, messageText, result, mainActivity);

        mainActivity.tmpFile = result;
    }
}
