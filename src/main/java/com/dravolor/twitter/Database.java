/*
 * Creates and versions the SQLite file behind the provider. onCreate builds the accounts, users,
 * messages and mentions tables from Contract column names, onUpgrade drops and rebuilds them for
 * any old version other than the current one, and the static deleteDatabase removes the file.
 * Every table pairs an autoincrement _id with a Twitter id column declared UNIQUE ON CONFLICT
 * REPLACE, so writing a row whose id already exists replaces the old row instead of failing.
 */
package com.dravolor.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dravolor.twitter.Contract.Accounts;
import com.dravolor.twitter.Contract.Mentions;
import com.dravolor.twitter.Contract.Messages;
import com.dravolor.twitter.Contract.Users;
import com.dravolor.util.LogUtils;

public class Database extends SQLiteOpenHelper {

	private static final String TAG = LogUtils.makeLogTag(Database.class);

	/** Schema version. */
	private static final int DATABASE_VERSION = 1;
	/** Filename for SQLite file. */
	private static final String DATABASE_NAME = "metatwitter.db";

	/**
	 * Table names; MetaTwitterProvider uses these for its selections and inserts.
	 */
	interface Tables {
		String ACCOUNTS = "accounts";
		String MENTIONS = "mentions";
		String MESSAGES = "messages";
		String USERS = "users";
	}

	private interface References {
		/**
		 * Expands to REFERENCES users(user_id); SQLite checks such clauses only when foreign-key
		 * enforcement is switched on for the connection.
		 */
		String USER_ID = "REFERENCES " + Tables.USERS + "(" + Users.ID + ")";
	}
	
	/**
	 * Lets a caller pick file name, cursor factory and version; the one-argument constructor
	 * supplies metatwitter.db and version 1.
	 */
	public Database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public Database(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		LogUtils.LOGD(TAG, "Creating DB tables...");
		
		// ON CONFLICT REPLACE deletes the clashing row and inserts the new one with a new _id, so
		// the provider's insertOrThrow does not throw for a repeated user_id.
		db.execSQL("CREATE TABLE " + Tables.ACCOUNTS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Accounts.USER_ID + " INTEGER NOT NULL,"
				+ Accounts.ACCOUNT_SETTINGS_ID + " INTEGER,"
				+ Accounts.OAUTH_TOKEN + " TEXT,"
				+ Accounts.UPDATED_AT + " TEXT,"
				+ "UNIQUE (" + Accounts.USER_ID + ") ON CONFLICT REPLACE)");
		
		db.execSQL("CREATE TABLE " + Tables.USERS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Users.ID + " INTEGER NOT NULL,"
				+ Users.NAME + " TEXT,"
				+ Users.SCREEN_NAME + " TEXT,"
				+ Users.DESCRIPTION + " TEXT,"
				// referenced by: Messages, Mentions
				+ "UNIQUE (" + Users.ID + ") ON CONFLICT REPLACE)");

		db.execSQL("CREATE TABLE " + Tables.MESSAGES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Messages.ID + " INTEGER NOT NULL,"
				+ Messages.RECIPIENT_ID + " INTEGER " + References.USER_ID +","
				+ Messages.RECIPIENT_SCREEN_NAME + " TEXT,"
				+ Messages.SENDER_ID + " INTEGER " + References.USER_ID + ","
				+ Messages.SENDER_SCREEN_NAME + " TEXT,"
				+ Messages.TEXT + " TEXT,"
				+ Messages.CREATED_AT + " TEXT,"
				+ Messages.IS_UNREAD + " INTEGER,"
				+ "UNIQUE (" + Messages.ID + ") ON CONFLICT REPLACE)");

		db.execSQL("CREATE TABLE " + Tables.MENTIONS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Mentions.ID + " INTEGER NOT NULL,"
				+ Mentions.AUTHOR_ID + " INTEGER " + References.USER_ID + ","
				+ Mentions.TEXT + " TEXT,"
				+ Mentions.RETWEETED + " INTEGER,"
				+ Mentions.CREATED_AT + " TEXT,"
				+ Mentions.IS_UNREAD + " INTEGER,"				
				+ "UNIQUE (" + Mentions.ID + ") ON CONFLICT REPLACE)");
		
		LogUtils.LOGD(TAG, "DB tables are created");	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		LogUtils.LOGV(TAG, "onUpgrade()");
		
		LogUtils.LOGD(TAG, "Upgrading DB from " + oldVersion +" to " + newVersion + "...");
		
		// Only an oldVersion equal to DATABASE_VERSION skips the rebuild; any other value, e.g. 1
		// once DATABASE_VERSION is raised to 2, falls to default and loses all stored rows.
		switch (oldVersion) {

		case DATABASE_VERSION:
			break;

		default:
			LogUtils.LOGW(TAG, "Deleting old data during upgrade");

			// Remove all existing database tables
			db.execSQL("DROP TABLE IF EXISTS " + Tables.ACCOUNTS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.MENTIONS);
			// Recreates all four tables with the current schema after the drops.
			onCreate(db);
		}
		
		LogUtils.LOGD(TAG, "Upgrade completed");	
		
	}
	
	
	/**
	 * Removes metatwitter.db via Context.deleteDatabase; MetaTwitterProvider closes its open
	 * helper before calling this and opens a new one afterwards.
	 */
	public static void deleteDatabase(Context context) {
		LogUtils.LOGD(TAG, "Deleting DB...");		
		context.deleteDatabase(DATABASE_NAME);
	}
	
	
}
