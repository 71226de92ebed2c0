/*
 * Holds a notification's state in protected fields and returns it through the Notification
 * getters; subclasses fill the fields in their constructors. The copy constructor takes its values
 * from another Notification. isEnabled only reports the stored flag while the notification is
 * supported.
 */
package com.dravolor.notification;

import java.io.Serializable;

public abstract class AbstractNotification implements Notification {

    protected Long mId;
    protected String mName;
    protected String mDescription;
    protected Boolean mIsSupported;
    protected Boolean mIsEnabled;
    protected Serializable mSettings;
    protected Boolean mConfigureToEnable;
    protected Boolean mIsConfigured;
    /**
     * Not part of the Notification interface, so the copy constructor cannot read it and leaves it
     * null.
     */
    protected Integer mOwnerUid;

    protected AbstractNotification() {

    }

    /**
     * Copies each value the interface exposes; isEnabled on the source already folds in its
     * supported flag.
     */
    public AbstractNotification(Notification notification) {
        mId = notification.getId();
        mName = notification.getName();
        mDescription = notification.getDescription();
        mIsSupported = notification.isSupported();
        mIsEnabled = notification.isEnabled();
        mSettings = notification.getSettings();
        mConfigureToEnable = notification.configureToEnable();
        mIsConfigured = notification.isConfigured();
    }


    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public Boolean isSupported() {
        return mIsSupported;
    }

    @Override
    public Boolean isEnabled() {
        // mIsSupported must be set before this is called, since unboxing a null Boolean throws
        // NullPointerException.
        return !mIsSupported ? false : mIsEnabled;
    }

    @Override
    public Serializable getSettings() {
        return mSettings;
    }

    @Override
    public Boolean configureToEnable() {
        return mConfigureToEnable;
    }

    @Override
    public Boolean isConfigured() {
        return mIsConfigured;
    }
}
