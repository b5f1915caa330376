// Stand-in for Answers' CustomEvent: a named event with custom attributes.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent " + eventName + " " + attributes;
    }
}
