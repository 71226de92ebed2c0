package com.dravolor.monitor;

/**
 * Something on the phone that is watched for the watch: battery, calendar, calls, messages...
 */
public interface Monitor {

    void start();

    void stop();

    boolean isStarted();

    boolean isSupported();
}
