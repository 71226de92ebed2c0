package com.dravolor.core;

/**
 * Base interface to implement a simple FSM
 */
interface Fsm<T extends Object> {

    /** default 'no event' */
    int EVENT_NONE = 0xfd;
    /** default 'success' event */
    int EVENT_SUCCESS = 0xfe;
    /** default 'failure' event */
    int EVENT_FAILURE = 0xff;

    /**
     * Returns the current state
     */
    int getState();

    /**
     * Sets the current state
     */
    void setState(int state);

    /**
     * Returns the last event
     */
    int getEvent();

    /**
     * Sets the current event
     */
    void setEvent(int event);

    /**
     * Translates State into its String representation (for debug)
     *
     * @param state
     * @return the String representation
     */
    String getStateName(int state);

    /**
     * Translates event into its String representation
     *
     * @param ev
     * @return the event name
     */
    String getEventName(int ev);

    /**
     * Process event
     *
     * @param event
     * @param data
     */
    void processEvent(int event, T data);
}
