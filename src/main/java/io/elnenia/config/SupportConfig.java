package io.elnenia.config;

/**
 * Fields declared in an interface are implicitly public, static and final.
 */
public interface SupportConfig {
    Integer[] retryLimits = {10,4,2,9};
    String[] supportEmails = {"support@helpdesk.example"};
}
