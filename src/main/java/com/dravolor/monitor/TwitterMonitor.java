/*
 * Mirrors Twitter direct messages and mentions into a local content provider and posts
 * notification 7 for new unread rows. initialize starts two worker threads that fetch each
 * timeline through RestClient and mark everything fetched as read, and reports success only after
 * both finish; onStart throws until then. onStart registers content observers on the messages and
 * mentions URIs and launches update threads that fetch items newer than the highest read id and
 * bulk-insert them with their users. Observer callbacks on the main thread gather unread rows,
 * notify and mark them read. onStop unregisters the observers, interrupts the threads and clears
 * initialization.
 */
package com.dravolor.monitor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dravolor.notification.resident.Registry;
import com.dravolor.twitter.AuthCredentials;
import com.dravolor.twitter.Contract;
import com.dravolor.twitter.PojoConverter;
import com.dravolor.twitter.RestClient;
import com.dravolor.twitter.pojo.Message;
import com.dravolor.twitter.pojo.Tweet;
import com.dravolor.twitter.query.MentionsQuery;
import com.dravolor.twitter.query.MessagesQuery;
import com.dravolor.twitter.query.UsersQuery;
import com.dravolor.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGW;

public class TwitterMonitor extends BaseMonitor {

    private static final String TAG = LogUtils.makeLogTag(TwitterMonitor.class);

    private static TwitterMonitor sInstance;

    /**
     * A handler on the main looper, passed to both content observers so their onChange runs on the
     * main thread. Field initializers run in source order, so this field must stay above the
     * observer fields further down, or the observers would receive null.
     */
    private Handler mMainLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by initialize. Its callbacks are invoked from the worker threads, not from the main
     * thread.
     */
    private InitializationHandler mInitializationHandler;

    /**
     * onSuccess is called at most once per initialize, and only when both the messages pass and
     * the mentions pass succeed. onFailure can be called from either worker thread, so a run where
     * both fail reports two failures, and a run where either fails never calls onSuccess.
     */
    public static interface InitializationHandler {
        public void onSuccess();
        public void onFailure(Throwable e);
    }

    /**
     * Kept so onStop can interrupt them. Each update call overwrites its update field, so onStop
     * reaches only the most recent update threads.
     */
    private Thread mInitializeMessagesThread;
    private Thread mInitializeMentionsThread;
    private Thread mUpdateMessagesThread;
    private Thread mUpdateMentionsThread;
    /**
     * Volatile because worker threads write these flags and other threads read them. The messages
     * thread sets mAreMessagesInitialized, and the mentions thread reads it after join.
     */
    private volatile boolean mIsInitialized = false;
    private volatile boolean mAreMessagesInitialized = false;
    /**
     * Read and written only by onStart and onStop, so a second start or stop in a row does
     * nothing.
     */
    private boolean mIsRunning = false;

    protected TwitterMonitor(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        if (!mIsRunning) {
            LOGD(TAG, "Starting twitter monitoring...");
            // Requires a completed initialize. Because onStop clears mIsInitialized, a later start
            // throws until initialize has succeeded again.
            if (!mIsInitialized) {
                final String errorMessage = "Failed to start monitoring: not initialized";
                LOGE(TAG, errorMessage);
                throw new IllegalStateException(errorMessage);
            }
            if (!mIsMessageObserverRegistered) {
                LOGD(TAG, "Registering direct messages observer");
                // With notifyForDescendants false, the observer receives notifications on the
                // collection URI itself and its ancestors, but not on item URIs beneath it.
                mContext.getContentResolver().registerContentObserver(
                        Contract.Messages.CONTENT_URI,
                        false,
                        mMessagesObserver);
                mIsMessageObserverRegistered = true;
            }
            if (!mIsMentionsObserverRegistered) {
                LOGD(TAG, "Registering mentions observer");
                mContext.getContentResolver().registerContentObserver(
                        Contract.Mentions.CONTENT_URI,
                        false,
                        mMentionsObserver);
                mIsMentionsObserverRegistered = true;
            }
            // Fetches new items as soon as monitoring starts. This works because mIsInitialized,
            // which both update methods require, is already true here.
            updateMessages();
            updateMentions();
            mIsRunning = true;
        }
    }

    @Override
    protected void onStop() {
        if (mIsRunning) {
            LOGD(TAG, "Stop twitter monitoring");
            if (mIsMessageObserverRegistered) {
                mContext.getContentResolver().unregisterContentObserver(mMessagesObserver);
                mIsMessageObserverRegistered = false;
            }
            if (mIsMentionsObserverRegistered) {
                mContext.getContentResolver().unregisterContentObserver(mMentionsObserver);
                mIsMentionsObserverRegistered = false;
            }

            // Interrupting only sets each thread's interrupt flag. A mentions initialization
            // thread waiting in join reacts by throwing InterruptedException, which is passed to
            // onFailure.
            if (mInitializeMessagesThread != null) {
                mInitializeMessagesThread.interrupt();
            }
            if (mInitializeMentionsThread != null) {
                mInitializeMentionsThread.interrupt();
            }
            if (mUpdateMessagesThread != null) {
                mUpdateMessagesThread.interrupt();
            }
            if (mUpdateMentionsThread != null) {
                mUpdateMentionsThread.interrupt();
            }

            // Clearing this flag forces a fresh initialize before the next onStart.
            mIsInitialized = false;
            mIsRunning = false;
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    // TODO: Write test
    // TODO: Move to Users?
    private static String getUserName(Long userId, Context context) {
        // Returns an empty string rather than null when no user row exists for the id. The value
        // is taken from position 1 of UsersQuery.PROJECTION, whereas getUserScreenName reads
        // position 2 of the same query.
        String userName = "";
        Cursor userCursor = context.getContentResolver().query(
                Contract.Users.buildItemUri(userId),
                UsersQuery.PROJECTION,
                null,
                null,
                null);
        if (userCursor.moveToFirst()) {
            userName = userCursor.getString(1);
        } else {
            LOGW(TAG, "User with id=" + userId + " not found");
        }
        userCursor.close();
        return userName;
    }

    // TODO: Write test
    // TODO: Move to Users?
    private static String getUserScreenName(Long userId, Context context) {
        String userName = "";
        Cursor userCursor = context.getContentResolver().query(
                Contract.Users.buildItemUri(userId),
                UsersQuery.PROJECTION,
                null,
                null,
                null);
        if (userCursor.moveToFirst()) {
            userName = userCursor.getString(2);
        } else {
            LOGW(TAG, "User with id=" + userId + " not found");
        }
        userCursor.close();
        return userName;
    }

    /**
     * Snapshot of one message row, read from the cursor's current row by fixed positions in
     * MessagesQuery.PROJECTION: 0 id, 2 sender id, 3 screen name and 4 text. That projection's
     * order must therefore not change. The sender name comes from a separate Users query, one per
     * message.
     */
    public static class MessageInfo {
        public Long id;
        public Long senderId;
        public String senderName;
        public String senderScreenName;
        public String text;

        // TODO: Write test
        MessageInfo(Cursor c, Context context) {
            id = c.getLong(0);
            senderId = c.getLong(2);
            senderName = getUserName(senderId, context);
            senderScreenName = c.getString(3);
            text = c.getString(4);
        }
    }

    // TODO: Write test
    private List<MessageInfo> getUnreadMessagesInfo() {
        ContentResolver cr = mContext.getContentResolver();
        // Unread rows are those whose is_unread matches "1"; the read-row query in
        // updateMessagesSync matches "0" instead.
        Cursor unReadCursor = cr.query(
                Contract.Messages.CONTENT_URI,
                MessagesQuery.PROJECTION,
                "is_unread=?",
                new String[] {Long.toString(1)},
                null);

        // No sort order is given, so rows arrive in the provider's default order.
        ArrayList<MessageInfo> result = new ArrayList<MessageInfo>();
        while (unReadCursor.moveToNext()) {
            result.add(new MessageInfo(unReadCursor, mContext));
        }
        unReadCursor.close();
        return result;
    }

    // TODO: Write test
    // TODO: Consider to delegate to the client, as well as
    // corresponding getUnread.. functions.
    private void markMessagesAsRead(List<MessageInfo> messages) {
        // Issues one update per message, each through that message's item URI.
        LOGD(TAG, "Mark " + messages.size() + " messages as read");
        ContentResolver cr = mContext.getContentResolver();
        for (MessageInfo message : messages) {
            ContentValues values = new ContentValues();
            values.put("is_unread", false);
            cr.update(Contract.Messages.buildItemUri(message.id),
                    values,
                    null,
                    null);
        }
    }

    // TODO: Call this for each message and factor out some of the functionality
    // to "NotificationHelper"
    // or something like that.
    // TODO: Test
    private void sendDirectMessageNotification() {
        LOGD(TAG, "Sending notification about direct message(s)...");

        // The same list is both sent and marked read, so each row is notified only once. An empty
        // list sends nothing and updates nothing. Once marked read, these rows can supply the
        // last-read id that updateMessagesSync fetches from.
        List<MessageInfo> messages = getUnreadMessagesInfo();

        if (messages.size() == 0) {
            LOGD(TAG, "No unread message found, nothing to notify about");
        } else {
            // Messages and mentions both go through notification 7, which receives a list of
            // MessageInfo here and a list of StatusInfo for mentions.
            Registry.getInstance(mContext)
                    .getNotificationById(7L)
                    .send(messages);
            LOGD(TAG, "Number of unread message: " + messages.size());
        }

        markMessagesAsRead(messages);
    }

    /**
     * Snapshot of one mention row, read by positions 0 id, 1 author id and 2 text in
     * MentionsQuery.PROJECTION. The author name and screen name each need their own Users query,
     * so each mention costs two extra queries.
     */
    public static class StatusInfo {
        public Long id;
        public Long authorId;
        public String authorName;
        public String authorScreenName;
        public String text;

        // TODO: Write test
        StatusInfo(Cursor c, Context context) {
            id = c.getLong(0);
            authorId = c.getLong(1);
            authorName = getUserName(authorId, context);
            authorScreenName = getUserScreenName(authorId, context);
            text = c.getString(2);
        }

    }

    // TODO: Write test
    private List<StatusInfo> getUnreadMentionsInfo() {
        ContentResolver cr = mContext.getContentResolver();
        // Uses the same unread selection as for messages, against the mentions table.
        Cursor unReadCursor = cr.query(
                Contract.Mentions.CONTENT_URI,
                MentionsQuery.PROJECTION,
                "is_unread=?",
                new String[] {Long.toString(1)},
                null);

        ArrayList<StatusInfo> result = new ArrayList<StatusInfo>();
        while (unReadCursor.moveToNext()) {
            result.add(new StatusInfo(unReadCursor, mContext));
        }
        unReadCursor.close();
        return result;
    }

    // TODO: Write test
    // TODO: Consider to delegate to the client, as well as
    // corresponding getUnread.. functions.
    private void markMentionsAsRead(List<StatusInfo> messages) {
        LOGD(TAG, "Mark " + messages.size() + " mentions as read");
        ContentResolver cr = mContext.getContentResolver();
        for (StatusInfo message : messages) {
            ContentValues values = new ContentValues();
            values.put("is_unread", false);
            cr.update(Contract.Mentions.buildItemUri(message.id),
                    values,
                    null,
                    null);
        }
    }

    // TODO: Test
    private void sendMentionsNotification() {
        LOGD(TAG, "Sending notification about mentions...");

        // As with messages, the rows sent here are then marked read, so each mention is notified
        // once.
        List<StatusInfo> messages = getUnreadMentionsInfo();

        LOGD(TAG, "Number of unread mentions: " + messages.size());
        if (messages.size() == 0) {
            LOGD(TAG, "No unread mentions found, nothing to notify about");
        } else {
            Registry.getInstance(mContext)
                    .getNotificationById(7L)
                    .send(messages);
        }

        // Marking these rows read raises the highest read status id, which is where the next
        // updateMentionsSync starts fetching.
        markMentionsAsRead(messages);
    }

    /**
     * These flags pair each observer registration in onStart with exactly one unregistration in
     * onStop.
     */
    private boolean mIsMessageObserverRegistered = false;
    private boolean mIsMentionsObserverRegistered = false;

    /**
     * A synchronized, lazily created singleton. Only the context from the first call is used;
     * later calls ignore theirs.
     */
    public static synchronized TwitterMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TwitterMonitor(context);
        }

        return sInstance;
    }

    /**
     * Called during initialization so the backlog fetched then does not produce notifications once
     * the observers are registered. The newest fetched message also becomes the read row that
     * later updates start from.
     */
    void markAllMessagesAsRead() {
        LOGD(TAG, "Mark all messages as read...");
        ContentResolver cr = mContext.getContentResolver();
        // TODO: Move query to separate query interface.
        Cursor unreadMessages = cr.query(
                Contract.Messages.CONTENT_URI,
                MessagesQuery.PROJECTION,
                "is_unread=?",
                new String[] {Long.toString(1)},
                null);

        while (unreadMessages.moveToNext()) {
            Long id = unreadMessages.getLong(0);
            LOGD(TAG, "Mark message " + id + " as read");
            ContentValues values = new ContentValues();
            values.put("is_unread", false);
            mContext.getContentResolver().update(
                    Contract.Messages.buildItemUri(id),
                    values,
                    null,
                    null);
        }
        unreadMessages.close();
    }

    private void updateMessagesSync()
            throws OAuthExpectationFailedException, OAuthMessageSignerException,
                    IOException, IllegalAccessException {
        LOGD(TAG, "Updating direct messages...");
        // TODO: Move query to separate query interface.
        // TODO: Speedup: Switch to a single query to '*' table trigger

        Cursor lastReadMessageCursor = mContext.getContentResolver().query(
                Contract.Messages.CONTENT_URI,
                MessagesQuery.PROJECTION,
                "is_unread=?",
                new String[] {Long.toString(0)},
                "message_id DESC");

        List<Message> messages;
        // Read rows sorted by message_id in descending order put the highest read id first; for
        // example, read ids 98 and 105 give fetchMessages(105). With no read rows, as on a fresh
        // database, the no-argument fetch is used.
        if (lastReadMessageCursor.moveToFirst()) {
            Long lastMessageId = lastReadMessageCursor.getLong(0);
            LOGD(TAG, "Last read message id = " + lastMessageId.toString());
            messages = RestClient.fetchMessages(lastMessageId);
        } else {
            LOGD(TAG, "No read messages found in database");
            messages = RestClient.fetchMessages();
        }
        lastReadMessageCursor.close();

        LOGD(TAG, messages.size() + " messages has been fetched");

        // Each fetched message yields one user row for its sender and one message row. A sender
        // with several messages therefore appears several times, and how those rows are stored is
        // up to the provider.
        List<ContentValues> sendersValuesList = new ArrayList<ContentValues>();
        List<ContentValues> messagesValuesList = new ArrayList<ContentValues>();
        for (Message message : messages) {
            sendersValuesList.add(PojoConverter.toContentValues(message.sender));
            messagesValuesList.add(PojoConverter.toContentValues(message));
        }
        ContentValues[] senderValues = sendersValuesList
                .toArray(new ContentValues[sendersValuesList.size()]);

        // Users are inserted before messages, so when the messages insert leads to a notification,
        // the sender name lookup in MessageInfo can already find the user row. An empty fetch
        // passes empty arrays to both inserts.
        mContext.getContentResolver().bulkInsert(Contract.Users.CONTENT_URI, senderValues);

        ContentValues[] messageValues = messagesValuesList
                .toArray(new ContentValues[messagesValuesList.size()]);
        mContext.getContentResolver().bulkInsert(Contract.Messages.CONTENT_URI, messageValues);
    }

    private void initializeMessages() {
        LOGD(TAG, "Initialize direct messages...");
        // Fetches and then marks everything read, off the main thread. Only these four checked
        // exceptions reach onFailure. Success is signalled only through the flag, and the mentions
        // thread makes the report.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    updateMessagesSync();
                    markAllMessagesAsRead();
                    mAreMessagesInitialized = true;
                } catch (OAuthExpectationFailedException e) {
                    mInitializationHandler.onFailure(e);
                } catch (IOException e) {
                    mInitializationHandler.onFailure(e);
                } catch (OAuthMessageSignerException e) {
                    mInitializationHandler.onFailure(e);
                } catch (IllegalAccessException e) {
                    mInitializationHandler.onFailure(e);
                }
            }
        };

        // Reset before the thread starts, so the mentions thread cannot see a true value left over
        // from an earlier run.
        mAreMessagesInitialized = false;
        mInitializeMessagesThread = new Thread(runnable);
        mInitializeMessagesThread.start();
    }

    private void markAllMentionsAsRead() {
        LOGD(TAG, "Mark all mentions as read...");
        ContentResolver cr = mContext.getContentResolver();
        // TODO: Move query to separate query interface.
        Cursor unreadMentions = cr.query(
                Contract.Mentions.CONTENT_URI,
                MentionsQuery.PROJECTION,
                "is_unread=?",
                new String[] {Long.toString(1)},
                null);

        while (unreadMentions.moveToNext()) {
            Long id = unreadMentions.getLong(0);
            LOGD(TAG, "Mark mention " + id + " as read");
            ContentValues values = new ContentValues();
            values.put("is_unread", false);
            mContext.getContentResolver().update(
                    Contract.Mentions.buildItemUri(id),
                    values,
                    null,
                    null);
        }
        unreadMentions.close();
    }

    private void updateMentionsSync()
            throws OAuthExpectationFailedException, OAuthMessageSignerException,
            IOException, IllegalAccessException {
        LOGD(TAG, "Updating mentions timeline...");
        // TODO: Move query to separate query interface.
        // TODO: Speedup: Switch to a single query to '*' table trigger

        Cursor lastReadStatusCursor = mContext.getContentResolver().query(
                Contract.Mentions.CONTENT_URI,
                MentionsQuery.PROJECTION,
                "is_unread=?",
                new String[] {Long.toString(0)},
                "status_id DESC");

        List<Tweet> tweets;
        // Follows the same scheme as messages: the highest read status_id selects where fetching
        // resumes, and the no-argument fetch is used when no read mention exists.
        if (lastReadStatusCursor.moveToFirst()) {
            Long statusId = lastReadStatusCursor.getLong(0);
            LOGD(TAG, "Last read mentions status id = " + statusId.toString());
            tweets = RestClient.fetchTimelineMentions(statusId);
        } else {
            LOGD(TAG, "No read mentions found in database");
            tweets = RestClient.fetchTimelineMentions();
        }
        lastReadStatusCursor.close();

        LOGD(TAG, tweets.size() + " mentions has been fetched");

        List<ContentValues> usersValuesList = new ArrayList<ContentValues>();
        List<ContentValues> mentionsValuesList = new ArrayList<ContentValues>();
        for (Tweet tweet : tweets) {
            usersValuesList.add(PojoConverter.toContentValues(tweet.user));
            mentionsValuesList.add(PojoConverter.toContentValues(tweet));
        }
        ContentValues[] userValues = usersValuesList
                .toArray(new ContentValues[usersValuesList.size()]);

        // Users go in before mentions, so the author lookups in StatusInfo find their rows.
        mContext.getContentResolver().bulkInsert(Contract.Users.CONTENT_URI, userValues);

        ContentValues[] mentionsValues = mentionsValuesList
                .toArray(new ContentValues[mentionsValuesList.size()]);
        mContext.getContentResolver().bulkInsert(Contract.Mentions.CONTENT_URI, mentionsValues);
    }

    private void initializeMentions() {
        LOGD(TAG, "Initialize mentions...");
        // Captured at call time, so initializeMessages must have started its thread first, as
        // initialize does. Otherwise join would wait on an older thread or fail on null.
        final Thread messagesThread = mInitializeMessagesThread;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    updateMentionsSync();
                    markAllMentionsAsRead();
                    // Only this thread sets the initialized flag and reports success, after the
                    // messages thread has finished; that thread reports its own failures.
                    messagesThread.join();
                    // If the messages thread failed, it has already reported through onFailure, so
                    // nothing more is reported here.
                    if (mAreMessagesInitialized) {
                        mIsInitialized = true;
                        mInitializationHandler.onSuccess();
                    }
                } catch (OAuthExpectationFailedException e) {
                    mInitializationHandler.onFailure(e);
                } catch (OAuthMessageSignerException e) {
                    mInitializationHandler.onFailure(e);
                } catch (IOException e) {
                    mInitializationHandler.onFailure(e);
                } catch (IllegalAccessException e) {
                    mInitializationHandler.onFailure(e);
                } catch (InterruptedException e) {
                    mInitializationHandler.onFailure(e);
                }
            }
        };

        mInitializeMentionsThread = new Thread(runnable);
        mInitializeMentionsThread.start();
    }

    /**
     * Synchronized so two callers cannot interleave the handler assignment and the thread starts.
     * Messages must be started before mentions because the mentions thread joins the messages
     * thread. When already initialized, the new handler is ignored and no callback is made.
     */
    synchronized public void initialize(InitializationHandler initializationHandler) {
        LOGD(TAG, "Initializing...");
        if (mIsInitialized) {
            LOGW(TAG, "Already initialized");
        } else {
            mInitializationHandler = initializationHandler;
            initializeMessages();
            initializeMentions();
        }
    }

    /**
     * Does nothing until initialized, and failures are only logged. Each call starts a new thread
     * and replaces the stored reference, so overlapping calls can run at the same time.
     */
    public void updateMessages() {
        if (mIsInitialized) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        updateMessagesSync();
                    } catch (OAuthExpectationFailedException e) {
                        LOGE(TAG, "Failed to update messages: " + e);
                    } catch (OAuthMessageSignerException e) {
                        LOGE(TAG, "Failed to update messages: " + e);
                    } catch (IOException e) {
                        LOGE(TAG, "Failed to update messages: " + e);
                    } catch (IllegalAccessException e) {
                        LOGE(TAG, "Failed to update messages: " + e);
                    }
                }
            };

            mUpdateMessagesThread = new Thread(runnable);
            mUpdateMessagesThread.start();
        }
    }

    public void updateMentions() {
        if (mIsInitialized) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        updateMentionsSync();
                    } catch (OAuthExpectationFailedException e) {
                        LOGE(TAG, "Failed to update mentions: " + e);
                    } catch (OAuthMessageSignerException e) {
                        LOGE(TAG, "Failed to update mentions: " + e);
                    } catch (IOException e) {
                        LOGE(TAG, "Failed to update mentions: " + e);
                    } catch (IllegalAccessException e) {
                        LOGE(TAG, "Failed to update mentions: " + e);
                    }
                }
            };
            mUpdateMentionsThread = new Thread(runnable);
            mUpdateMentionsThread.start();
        }
    }

    /**
     * Runs on the main thread, so the unread queries, the user lookups, the notification and the
     * per-row updates all run there.
     */
    private final ContentObserver mMessagesObserver = new ContentObserver(mMainLoopHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            LOGD(TAG, "onChange(selfChange=" + selfChange + ", uri =" + uri + ")");

            sendDirectMessageNotification();
        }
    };

    private final ContentObserver mMentionsObserver = new ContentObserver(mMainLoopHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            LOGD(TAG, "onChange(selfChange=" + selfChange + ", uri =" + uri + ")");

            sendMentionsNotification();
        }
    };

    // TODO: Test and logging
    public boolean hasAuthCredentials() {
        // Checks only that the file exists in the app's files directory; loadAuthCredentials reads
        // its contents.
        File authCredentialsFile = new File(mContext.getFilesDir(), "twitter-auth");
        return authCredentialsFile.exists();
    }

    // TODO: Test
    public void loadAuthCredentials()
            throws IOException, ClassNotFoundException {
        // Deserializes one AuthCredentials object with Java serialization and hands it to
        // RestClient, whose static fetch methods this class calls. A file holding another type
        // fails the cast with ClassCastException. The finally block closes the file stream even
        // when reading fails.
        File authCredentialsFile = new File(mContext.getFilesDir(), "twitter-auth");
        FileInputStream inputStream = new FileInputStream(authCredentialsFile);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);

            AuthCredentials authCredentials = (AuthCredentials) objectInputStream.readObject();
            RestClient.setAuthCredentials(authCredentials);
        } finally {
            inputStream.close();
        }
    }
}
