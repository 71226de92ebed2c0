package com.dravolor.twitter.query;

import com.dravolor.twitter.Contract.Users;

/**
 * Columns of a user, in the order TwitterMonitor reads them.
 */
public interface UsersQuery {
    String[] PROJECTION = {
            Users.ID,
            Users.NAME,
            Users.SCREEN_NAME,
    };
}
