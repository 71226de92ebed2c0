/*
 * Integer mode codes for a watch, equal to Watch's MODE_* values.
 */
package com.dravolor.core;

public interface WatchMode {

    int IDLE = 0;

    int APP = 1;

    int NOTIFICATION = 2;

    int UNKNOWN = 4;
}
