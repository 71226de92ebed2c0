package com.dravolor.twitter;

import android.content.ContentValues;

import com.dravolor.twitter.Contract.Mentions;
import com.dravolor.twitter.Contract.Messages;
import com.dravolor.twitter.Contract.Users;
import com.dravolor.twitter.pojo.Message;
import com.dravolor.twitter.pojo.Tweet;
import com.dravolor.twitter.pojo.User;

/**
 * Rows of the twitter provider from the REST API's objects. Fetched messages and mentions are
 * unread.
 */
public class PojoConverter {

    public static ContentValues toContentValues(User user) {
        final ContentValues values = new ContentValues();
        values.put(Users.ID, user.id);
        values.put(Users.NAME, user.name);
        values.put(Users.SCREEN_NAME, user.screen_name);
        values.put(Users.DESCRIPTION, user.description);
        return values;
    }

    public static ContentValues toContentValues(Message message) {
        final ContentValues values = new ContentValues();
        values.put(Messages.ID, message.id);
        if (message.recipient != null) {
            values.put(Messages.RECIPIENT_ID, message.recipient.id);
            values.put(Messages.RECIPIENT_SCREEN_NAME, message.recipient.screen_name);
        }
        values.put(Messages.SENDER_ID, message.sender.id);
        values.put(Messages.SENDER_SCREEN_NAME, message.sender.screen_name);
        values.put(Messages.TEXT, message.text);
        values.put(Messages.CREATED_AT, message.created_at);
        values.put(Messages.IS_UNREAD, 1);
        return values;
    }

    public static ContentValues toContentValues(Tweet tweet) {
        final ContentValues values = new ContentValues();
        values.put(Mentions.ID, tweet.id);
        values.put(Mentions.AUTHOR_ID, tweet.user.id);
        values.put(Mentions.TEXT, tweet.text);
        values.put(Mentions.RETWEETED, tweet.retweeted ? 1 : 0);
        values.put(Mentions.CREATED_AT, tweet.created_at);
        values.put(Mentions.IS_UNREAD, 1);
        return values;
    }
}
