// Stand-in for Answers' LoginEvent: a login, its success and custom attributes.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    private Boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent success=" + success + " " + attributes;
    }
}
