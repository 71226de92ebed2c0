/*
 * Defines the content contract for the com.dravolor.twitter authority: a base URI, one collection
 * URI per entity, MIME types, column names, and helpers that build and parse single-item URIs.
 * Each public entity class mixes BaseColumns (_ID, _COUNT) with one package-private column
 * interface. Database builds its tables from these same column names. MetaTwitterProvider
 * registers the paths as literal strings, so a changed PATH_ constant must be changed there too.
 */
package com.dravolor.twitter;

import android.net.Uri;
import android.provider.BaseColumns;

public class Contract {

	/**
	 * Vendor subtypes appended to the cursor prefixes below, e.g. Mentions.CONTENT_TYPE becomes
	 * vnd.android.cursor.dir/vnd.meta.status.
	 */
	private static final String MIME_TYPE_ACCOUNT = "vnd.meta.account";
	private static final String MIME_TYPE_MESSAGE = "vnd.meta.message";
	private static final String MIME_TYPE_STATUS = "vnd.meta.status";
	private static final String MIME_TYPE_USER = "vnd.meta.user";

	/**
	 * MIME type prefix for a collection of data *
	 */
	private static final String CURSOR_DIR = "vnd.android.cursor.dir";

	/** MIME type prefix for a single item */
	private static final String CURSOR_ITEM = "vnd.android.cursor.item";

	public static final String CONTENT_AUTHORITY = "com.dravolor.twitter";

	/**
	 * Each entity's CONTENT_URI appends one path segment to this; MetaTwitterProvider treats a
	 * delete on this exact URI as deleting the whole database.
	 */
	public static final Uri CONTENT_BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	private static final String PATH_ACCOUNTS = "accounts";
	private static final String PATH_MENTIONS = "mentions";
	private static final String PATH_MESSAGES = "messages";
	private static final String PATH_USERS = "users";
	
	/**
	 * Columns of the mentions table; ID maps to status_id, so a mention's Twitter id and the
	 * table's autoincrement BaseColumns._ID are separate values.
	 */
	interface StatusesColumns {
		public static final String ID = "status_id";
		public static final String AUTHOR_ID = "author_id";
		public static final String TEXT = "text";
		public static final String RETWEETED = "retweeted";
		public static final String CREATED_AT = "created_at";
		public static final String IS_UNREAD = "is_unread";
	}
	
	/**
	 * TEXT, CREATED_AT and IS_UNREAD share names with StatusesColumns; each set is used in its own
	 * table.
	 */
	interface MessagesColumns {
		public static final String ID = "message_id";
		public static final String RECIPIENT_ID = "recipient_id";
		public static final String RECIPIENT_SCREEN_NAME = "recipient_screen_name";
		public static final String SENDER_ID = "sender_id";
		public static final String SENDER_SCREEN_NAME = "sender_screen_name";
		public static final String TEXT = "text";
		public static final String CREATED_AT = "created_at";
		public static final String IS_UNREAD = "is_unread";
	}	
	
	/**
	 * ID is user_id, the same string as AccountColumns.USER_ID, and is the column that the
	 * messages and mentions tables reference.
	 */
	interface UsersColumns {
		public static final String ID = "user_id";
		public static final String NAME = "name";
		public static final String SCREEN_NAME = "screen_name";
		public static final String DESCRIPTION = "description";
	}
	
	interface AccountColumns {
		public static final String USER_ID = "user_id";
		public static final String ACCOUNT_SETTINGS_ID = "account_settings_id";
		public static final String OAUTH_TOKEN = "oauth_token";
		public static final String UPDATED_AT = "updated_at";
	}
	
	public static class Mentions implements BaseColumns, StatusesColumns {

		/** MIME type for lists of statuses */
		public static final String CONTENT_TYPE = CURSOR_DIR + "/" + MIME_TYPE_STATUS;

		/** MIME type for a single status */
		public static final String CONTENT_ITEM_TYPE = CURSOR_ITEM + "/" + MIME_TYPE_STATUS;

		/** URI for all statuses */
		public static final Uri CONTENT_URI = CONTENT_BASE_URI.buildUpon().appendPath(PATH_MENTIONS).build();
		
		public static Uri buildItemUri(Long status_id) {
			return CONTENT_URI.buildUpon().appendPath(status_id.toString()).build();			
		}
		
		/**
		 * Reads path segment 1, the one after the entity path: for mentions/42 the segments are
		 * mentions and 42, so this returns 42 as a string. A URI with a single segment throws
		 * IndexOutOfBoundsException.
		 */
		public static String getItemId(Uri itemUri) {
			return itemUri.getPathSegments().get(1);
		}
		
	}
	
	public static class Messages implements BaseColumns, MessagesColumns {

		/** MIME type for lists of messages */
		public static final String CONTENT_TYPE = CURSOR_DIR + "/" + MIME_TYPE_MESSAGE;

		/** MIME type for a single message */
		public static final String CONTENT_ITEM_TYPE = CURSOR_ITEM + "/" + MIME_TYPE_MESSAGE;

		/** URI for all messages */
		public static final Uri CONTENT_URI = CONTENT_BASE_URI.buildUpon().appendPath(PATH_MESSAGES).build();
		
		/**
		 * Same construction as Mentions.buildItemUri, under the messages path.
		 */
		public static Uri buildItemUri(Long message_id) {
			return CONTENT_URI.buildUpon().appendPath(message_id.toString()).build();			
		}
		
		public static String getItemId(Uri itemUri) {
			return itemUri.getPathSegments().get(1);
		}
		
	}	
	
	public static class Users implements BaseColumns, UsersColumns {

		/** MIME type for lists of users */
		public static final String CONTENT_TYPE = CURSOR_DIR + "/" + MIME_TYPE_USER;

		/** MIME type for a single user */
		public static final String CONTENT_ITEM_TYPE = CURSOR_ITEM + "/" + MIME_TYPE_USER;

		/** URI for all users */
		public static final Uri CONTENT_URI =CONTENT_BASE_URI.buildUpon().appendPath(PATH_USERS).build();
		
		public static Uri buildItemUri(Long user_id) {
			return CONTENT_URI.buildUpon().appendPath(user_id.toString()).build();			
		}
		
		/**
		 * Same parsing as Mentions.getItemId; MetaTwitterProvider uses the result to filter on
		 * user_id.
		 */
		public static String getItemId(Uri itemUri) {
			return itemUri.getPathSegments().get(1);
		}
		
	}
	
	/**
	 * Item URIs here are keyed by user_id, which the accounts table declares UNIQUE.
	 */
	public static class Accounts implements BaseColumns, AccountColumns {

		/** MIME type for lists of accounts */
		public static final String CONTENT_TYPE = CURSOR_DIR + "/" + MIME_TYPE_ACCOUNT;

		/** MIME type for a single account */
		public static final String CONTENT_ITEM_TYPE = CURSOR_ITEM + "/" + MIME_TYPE_ACCOUNT;

		/** URI for all accounts */
		public static final Uri CONTENT_URI = CONTENT_BASE_URI.buildUpon().appendPath(PATH_ACCOUNTS).build();
		
		public static Uri buildItemUri(Long user_id) {
			return CONTENT_URI.buildUpon().appendPath(user_id.toString()).build();			
		}
		
		public static String getItemId(Uri itemUri) {
			return itemUri.getPathSegments().get(1);
		}
		
	}	
	
	
}
