package com.dravolor.twitter.query;

import com.dravolor.twitter.Contract.Mentions;

/**
 * Columns of a mention, in the order TwitterMonitor reads them.
 */
public interface MentionsQuery {
    String[] PROJECTION = {
            Mentions.ID,
            Mentions.AUTHOR_ID,
            Mentions.TEXT,
    };
}
