/*
 * Sets the task's activity button to the task's button text followed by the given text in
 * parentheses; for example, button text X and text "5" give "X (5)".
 */
package io.elnenia;

class CountdownUpdater implements Runnable {

    final AutoStartActitivity.CountDownTask task;
    final String text;


    CountdownUpdater(AutoStartActitivity.CountDownTask task, String text) {
        this.task = task;
        this.text = text;
    }


    @Override
    public void run() {
        task.activity.iAmDriverButton.setText(task.buttonText + " (" + text + ")");
    }
}
