package com.dravolor.twitter.query;

import com.dravolor.twitter.Contract.Messages;

/**
 * Columns of a direct message, in the order TwitterMonitor reads them.
 */
public interface MessagesQuery {
    String[] PROJECTION = {
            Messages.ID,
            Messages.RECIPIENT_ID,
            Messages.SENDER_ID,
            Messages.SENDER_SCREEN_NAME,
            Messages.TEXT,
    };
}
