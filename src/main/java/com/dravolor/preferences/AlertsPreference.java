package com.dravolor.preferences;

public class AlertsPreference
{
    public static final String ALERTS_NAME = "ALERTS";
    public static final String PREF_FILE_NAME = "ALERTS_PREFERENCE";

    public static final String PUSH_ALERT = "Push";
    public static final String PHONE_CALL_ALERT = "Phone Call";
    public static final String SMS_ALERT = "Message";
    public static final String CALENDAR_ALERT = "Calendar";
    public static final String EMAIL_ALERT = "Email";
    public static final String FACEBOOK_ALERT = "Facebook";
    public static final String TWITTER_ALERT = "Twitter";

    /**
     * ALERTS_ELEMENTS, ALERTS_STATUS and ALERTS_DEFAULT_VALUES are parallel arrays. Index i of
     * each describes the same alert, so reorder or extend all three together.
     */
    public static final String[] ALERTS_ELEMENTS =
    { PHONE_CALL_ALERT, SMS_ALERT, CALENDAR_ALERT, EMAIL_ALERT, FACEBOOK_ALERT, TWITTER_ALERT, PUSH_ALERT };

    public static final String[] ALERTS_STATUS =
    { "", "",
            "",
            "Not available",
            "Not available", // Facebook Status
            "Not available",
            "Not available"
    };

	/**
	 * Seven defaults, one per entry of ALERTS_ELEMENTS and in the same order.
	 */
	public static final boolean[] ALERTS_DEFAULT_VALUES =
	{ /* Phone call */ true,
	  /* SMS        */ true,
	  /* Calendar   */ true,
	  /* Email      */ false,
	  /* Facebook   */ false,
	  /* Twitter   */  false,
	  /* Push alert */ false
	};
}
