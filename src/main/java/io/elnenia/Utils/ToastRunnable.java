/*
 * Holds the context, text and duration captured when it is created, and shows that toast when run;
 * showToast posts it to the main looper.
 */
package io.elnenia.Utils;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Context context;
    final String message;
    final int duration;

    ToastRunnable(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(this.context, this.message, this.duration).show();
    }
}
