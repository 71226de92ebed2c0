/*
 * Holds the action names and extra keys that components put on Intents, so senders and receivers
 * agree on the exact strings. Actions and extra keys are matched by exact string equality, so
 * changing a value here breaks any filter or lookup that still uses the old text. Every field is
 * implicitly public, static and final, as all interface fields are, and the type has no behaviour.
 */
package com.dravolor.core;

public interface Intents {

    /* Local data broadcast */
    public static final String LOCAL_ACTION_SEND_PACKETS = "com.meta.watch.action.SEND_PACKETS";

    public static final String LOCAL_ACTION_INSTANTIATED_WIDGET_BITMAP_UPDATED = "com.meta.watch.action.INSTANTIATED_WIDGET_BITMAP_UPDATED";

    public static final String LOCAL_ACTION_SHOW_WIDGET_SELECTOR = "com.meta.watch.action.SHOW_WIDGET_SELECTOR";

    /* Global data broadcast */

    public static final String ACTION_WIDGET_ADDED = "com.meta.watch.action.WIDGET_ADDED";

    public static final String ACTION_WIDGET_UPDATED = "com.meta.watch.action.WIDGET_UPDATED";

    public static final String ACTION_WIDGET_REMOVED = "com.meta.watch.action.WIDGET_REMOVED";

    public static final String ACTION_WIDGET_INSTANTIATED = "com.meta.watch.action.WIDGET_INSTANTIATED";

    public static final String ACTION_WIDGET_REGISTER_REQUEST = "com.meta.watch.action.WIDGET_REGISTER_REQUEST";

    public static final String ACTION_INSTANTIATED_WIDGET_UPDATE_REQUEST = "com.meta.watch.action.INSTANTIATED_WIDGET_UPDATE_REQUEST";

    public static final String ACTION_INSTANTIATED_WIDGET_SETTINGS_UPDATED = "com.meta.watch.action.INSTANTIATED_WIDGET_SETTINGS_UPDATED";

    public static final String ACTION_INSTANTIATED_WIDGET_COLOR_INVERTED = "com.meta.watch.action.INSTANTIATED_WIDGET_COLOR_INVERTED";

    public static final String ACTION_INSTANTIATED_WIDGET_UPDATE_INTERVAL_UPDATED = "com.meta.watch.action.INSTANTIATED_WIDGET_UPDATE_INTERVAL_UPDATED";

    public static final String ACTION_INSTANTIATED_WIDGET_REMOVED = "com.meta.watch.action.INSTANTIATED_WIDGET_REMOVED";

    public static final String ACTION_INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE = "com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE";

    public static final String ACTION_WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION = "com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION";

    public static final String ACTION_NOTIFICATION_ARRIVED = "com.meta.watch.action.NOTIFICATION_ARRIVED";

    /**
     * The action text is CONFIGURE_TO_ENABLE, without the NOTIFICATION_ part of the constant name,
     * so filters must use this constant rather than a string rebuilt from the name.
     */
    public static final String ACTION_NOTIFICATION_CONFIGURE_TO_ENABLE = "com.meta.watch.action.CONFIGURE_TO_ENABLE";

    public static final String ACTION_NOTIFICATION_ENABLED_STATUS_CHANGED = "com.meta.watch.action.NOTIFICATION_ENABLED_STATUS_CHANGED";

    /**
     * The action text ends in SETTING_UPDATED, singular, unlike the constant name.
     */
    public static final String ACTION_NOTIFICATION_SETTINGS_UPDATED = "com.meta.watch.action.NOTIFICATION_SETTING_UPDATED";

    public static final String ACTION_SETTINGS_CHANGED = "com.meta.watch.action.SETTINGS_CHANGED";

    public static final String ACTION_WATCH_CONNECTED = "com.meta.watch.action.WATCH_CONNECTED";

    public static final String ACTION_WATCH_DISCONNECTED = "com.meta.watch.action.WATCH_DISCONNECTED";

    /* Widget arguments */
    public static final String EXTRA_WIDGET_ID = "com.meta.watch.extra.WIDGET_ID";

    /**
     * The key text repeats the prefix as EXTRA_OWNER_UID, so it has to be read through this
     * constant.
     */
    public static final String EXTRA_OWNER_UID = "com.meta.watch.extra.EXTRA_OWNER_UID";

    /**
     * Names one placed instance of a widget, as distinct from the widget id that instance was made
     * from.
     */
    public static final String EXTRA_INSTANTIATED_WIDGET_ID = "com.meta.watch.extra.INSTANTIATED_WIDGET_ID";

    public static final String EXTRA_INSTANTIATED_WIDGET_LAYOUT = "com.meta.watch.extra.INSTANTIATED_WIDGET_LAYOUT";

    public static final String EXTRA_INSTANTIATED_WIDGET_SETTINGS = "com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS";

    /* Notification arguments */
    public static final String EXTRA_NOTIFICATION_ID = "com.meta.watch.extra.NOTIFICATION_ID";

    public static final String EXTRA_ARRIVED_NOTIFICATION_ID = "com.meta.watch.extra.ARRIVED_NOTIFICATION_ID";

    public static final String EXTRA_SETTINGS_KEY = "com.meta.watch.extra.SETTINGS_KEY";

    public static final String EXTRA_SETTINGS_CATEGORY = "com.meta.watch.extra.SETTINGS_CATEGORY";

    public static final String EXTRA_ENABLED_STATUS = "com.meta.watch.extra.ENABLED_STATUS";

    /**
     * Position and page match the position and page columns of the instantiated_widgets table.
     */
    public static final String EXTRA_POSITION = "com.meta.watch.extra.POSITION";

    public static final String EXTRA_PAGE = "com.meta.watch.extra.PAGE";

    /* Packet arguments */
    public static final String EXTRA_PACKETS = "com.meta.watch.extra.PACKETS";

}
