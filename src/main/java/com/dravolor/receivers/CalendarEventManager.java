package com.dravolor.receivers;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Calendar event manager which manages calendar data subscription and update event
 *
 */
public class CalendarEventManager {

	/**
	 * EventHandler interface definition
	 *
	 */
	public interface EventHandler {
		/**
		 * Return false to keep later handlers from receiving the same event.
		 */
		public boolean onEvent(int eventClass, Bundle message);
	}

	/**
	 * calendar event type
	 */
	public static final int CALENDAR_CHANGED = 1;

   /**
	 * singleton. Get event manager instance
	 * @see CalendarEventManager
	 * @return event manager instance
	 */
    public static CalendarEventManager getInstance() {
        return instance;
    }

    /**
     * Created once when the class loads; every caller shares this instance and its handler lists.
     */
    private static CalendarEventManager instance = new CalendarEventManager();


    // eventType, handler list
    private SparseArray<ArrayList<EventHandler>> handlers = new SparseArray<ArrayList<EventHandler>>();

    /**
     * Subscribe for specific calendar data type
     * @param eventType calendar data type
     * @param handler event handler
     */
    public void addHandler(int eventType, EventHandler handler) {

        // The list for a type is created on first subscription. A handler already in the list is
        // not added twice, so it runs at most once per invoke.
        ArrayList<EventHandler> theHandlers = handlers.get(eventType);

        if (theHandlers == null) {
            theHandlers = new ArrayList<EventHandler>();
            handlers.put(eventType, theHandlers);
        }

        if (theHandlers.contains(handler) == false)
        {
            theHandlers.add(handler);
        }

    }

    /**
     * Unsubscribe for specific calendar data type
     * @param eventType calendar data type
     * @param handler event handler
     */
    public void removeHandler(int eventType, EventHandler handler) {

        ArrayList<EventHandler> theHandlers = handlers.get(eventType);

        if (theHandlers != null && theHandlers.contains(handler))
        {
            theHandlers.remove(handler);
        }
        
    }

    /**
     * Invoke calendar event handlers
     * @param eventType calendar data type
     * @param msg message containing calendar data parameters
     */
    public void invoke(int eventType, Bundle msg) {

        // Handlers run in subscription order, and the first to return false stops the rest.
        // onEvent must not add or remove handlers of the same type, because the ArrayList iterator
        // would throw ConcurrentModificationException.
        ArrayList<EventHandler> theHandlers = handlers.get(eventType);

        if (theHandlers != null)
        {
        	for (EventHandler handler : theHandlers) {
        		boolean toContinue = handler.onEvent(eventType, msg);
        		if (toContinue==false)
        			break;
        	}
        }

    }
}
