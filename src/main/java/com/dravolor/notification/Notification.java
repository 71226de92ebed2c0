/*
 * Declares read access to a notification's id, name, description and settings, and to its
 * supported, enabled and configured flags.
 */
package com.dravolor.notification;

import java.io.Serializable;

public interface Notification {

    public Long getId();
    public String getName();
    public String getDescription();

    public Boolean isSupported();

    public Boolean isEnabled();

    public Serializable getSettings();

    public Boolean configureToEnable();

    public Boolean isConfigured();
}
