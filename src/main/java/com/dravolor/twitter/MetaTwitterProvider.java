/*
 * Serves the users, messages and mentions tables of Database through a ContentProvider. A static
 * UriMatcher maps each collection path, and each path with one extra segment, to a code. query
 * builds its SelectionBuilder with buildExpandedSelection, while update and delete use
 * buildSimpleSelection, and both add any caller selection on top. Each write notifies observers of
 * the URI it was given, and query registers that URI on its cursor. The one shared state is
 * mDbOpenHelper, created in onCreate and swapped when the whole database is deleted; applyBatch
 * and bulkInsert wrap their writes in one transaction on its database.
 */
package com.dravolor.twitter;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dravolor.twitter.Contract.Mentions;
import com.dravolor.twitter.Contract.Messages;
import com.dravolor.twitter.Contract.Users;
import com.dravolor.twitter.Database.Tables;
import com.dravolor.util.LogUtils;
import com.dravolor.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

public class MetaTwitterProvider extends ContentProvider {

	private static final String TAG = LogUtils.makeLogTag(MetaTwitterProvider.class);
	
	/**
	 * Replaced by deleteDatabase; every method asks it for a database at call time, so none keeps
	 * a handle to a deleted file.
	 */
	private SQLiteOpenHelper mDbOpenHelper;
	
	/**
	 * Collection codes end in 00 and the single-item code for the same table is one higher.
	 */
	protected static final int USERS = 100;
	protected static final int USERS_ID = 101;

	protected static final int MESSAGES = 200;
	protected static final int MESSAGES_ID = 201;
	
	protected static final int MENTIONS = 300;
	protected static final int MENTIONS_ID = 301;	
	
	protected static final UriMatcher sUriMatcher = buildUriMatcher();
	
	private static UriMatcher buildUriMatcher() {
	    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	    final String authority = Contract.CONTENT_AUTHORITY;
	    
	    matcher.addURI(authority, "users", USERS);
	    // * matches one segment of any text, so users/abc matches USERS_ID and abc becomes the
	    // user_id filter value. A URI with no entry here, such as Contract.Accounts.CONTENT_URI,
	    // gets NO_MATCH, and the methods below throw UnsupportedOperationException for it.
	    matcher.addURI(authority, "users/*", USERS_ID);

	    matcher.addURI(authority, "messages", MESSAGES);
	    matcher.addURI(authority, "messages/*", MESSAGES_ID);	    
	    
	    matcher.addURI(authority, "mentions", MENTIONS);
	    matcher.addURI(authority, "mentions/*", MENTIONS_ID);	    
	    
	    return matcher;
	}
	
	/**
	 * Builds the table and id filter used by update and delete; item URIs add an id=? clause with
	 * the path segment passed as its argument.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
	      final SelectionBuilder builder = new SelectionBuilder();
	      final int match = sUriMatcher.match(uri);
	      switch (match) {
		      case USERS: {
		    	  return builder.table(Tables.USERS);
		      }
		      case USERS_ID: {
		    	  final String userId = Contract.Users.getItemId(uri);		    	  
		    	  return builder.table(Tables.USERS).where(Users.ID + "=?", userId);
		      }
		      
		      case MESSAGES: {
		    	  return builder.table(Tables.MESSAGES);
		      }
		      case MESSAGES_ID: {
		    	  final String messageId = Contract.Messages.getItemId(uri);		    	  
		    	  return builder.table(Tables.MESSAGES).where(Messages.ID + "=?", messageId);
		      }
		      
		      case MENTIONS: {
		    	  return builder.table(Tables.MENTIONS);
		      }
		      case MENTIONS_ID: {
		    	  final String statusId = Contract.Mentions.getItemId(uri);		    	  
		    	  return builder.table(Tables.MENTIONS).where(Mentions.ID + "=?", statusId);
		      }		      

		      default: {
		        throw new UnsupportedOperationException("Unknown uri: " + uri);
		      }
	    }		
	}
	
	/**
	 * Builds the {@link SelectionBuilder} used for queries; single users, messages and mentions fall back to the simple selection.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri) {
	      // Collection codes get the same table-only selection that buildSimpleSelection gives, so
	      // a query reaches the same rows an update or delete on that URI would.
	      final SelectionBuilder builder = new SelectionBuilder();
	      final int match = sUriMatcher.match(uri);
	      switch (match) {
		      case USERS: {
		    	  return builder.table(Tables.USERS);
		      }
		      
		      case USERS_ID: {
		    	  return buildSimpleSelection(uri);
		      }
		      
		      case MESSAGES: {
		    	  return builder.table(Tables.MESSAGES);
		      }

		      case MENTIONS: {
		    	  return builder.table(Tables.MENTIONS);
		      }
		      
		      case MESSAGES_ID: {
		    	  return buildSimpleSelection(uri);
		      }
		      
		      case MENTIONS_ID: {
		    	  return buildSimpleSelection(uri);
		      }
		      
		      default: {
		        throw new UnsupportedOperationException("Unknown uri: " + uri);
		      }
	    }		
	}	
	
	@Override
	public String getType(Uri uri) {    
		    // Collection codes map to the dir MIME type and item codes to the item type from
		    // Contract; an unknown URI is logged and throws.
		    final int match = sUriMatcher.match(uri);
		    
		    switch (match) {
		      case USERS:
		        return Users.CONTENT_TYPE;

		      case USERS_ID:
			      return Users.CONTENT_ITEM_TYPE;
			      
		      case MESSAGES:
			      return Messages.CONTENT_TYPE;
	
		      case MESSAGES_ID:
			      return Messages.CONTENT_ITEM_TYPE;
	
		      case MENTIONS:
			      return Mentions.CONTENT_TYPE;
	
		      case MENTIONS_ID:
			      return Mentions.CONTENT_ITEM_TYPE;		      
			      
		      default: {
		        final String errMsg = "Unknown uri: " + uri;
		    	LogUtils.LOGE(TAG, errMsg);
		        throw new UnsupportedOperationException(errMsg);
		      }
		    }		
	}

	@Override
	public boolean onCreate() {
		LogUtils.LOGV(TAG, "onCreate()");		
		mDbOpenHelper = new Database(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		LogUtils.LOGV(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		
	    final SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
	    final SelectionBuilder builder = buildExpandedSelection(uri);

	    LogUtils.LOGD(TAG, "Q: " + builder.toString());
	    
	    // The caller's selection and arguments are added to the URI-derived filter; for
	    // mentions/42 the query covers rows where status_id is 42 that also satisfy the caller's
	    // selection.
	    Cursor cursor = builder.where(selection, selectionArgs).query(db, projection,
	        sortOrder);
	    // Registers the request URI on the cursor, so a notifyChange on that URI from insert,
	    // update or delete marks the cursor's data as changed.
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
	    final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
	    final int match = sUriMatcher.match(uri);
	    
	    switch (match) {
		      case USERS: {
		    	  
		    	Uri itemUri;
		    	// insertOrThrow throws on SQL failure, but a repeated user_id replaces the stored
		    	// row because of the table's ON CONFLICT REPLACE clause.
		    	db.insertOrThrow(Tables.USERS, null, values);
		        getContext().getContentResolver().notifyChange(uri, null);
				// The returned URI is built from the user_id in values, not the new row's _id.
				// values must include Users.ID: without it getAsLong gives null and buildItemUri
				// throws after the row is already written.
				itemUri = Users.buildItemUri(values.getAsLong(Users.ID));

		        return itemUri;
		      }

		      case MESSAGES: {
			    	Uri itemUri;
			    	db.insertOrThrow(Tables.MESSAGES, null, values);
			        getContext().getContentResolver().notifyChange(uri, null);
					// Same rule as the users case: values must carry Messages.ID.
					itemUri = Messages.buildItemUri(values.getAsLong(Messages.ID));

			        return itemUri;
		      }

		      case MENTIONS: {
			    	Uri itemUri;
			    	db.insertOrThrow(Tables.MENTIONS, null, values);
			        getContext().getContentResolver().notifyChange(uri, null);
					itemUri = Mentions.buildItemUri(values.getAsLong(Mentions.ID));

			        return itemUri;
		      }	      
	      
		      default: {
		    	  throw new UnsupportedOperationException("Unknown uri: " + uri);
		      }
	    }		
	}

	/**
	 * Closes the helper before the file is removed, then opens a fresh helper so the next database
	 * request recreates empty tables through Database.onCreate.
	 */
	private void deleteDatabase() {
		
		final Context context = getContext();
		
		mDbOpenHelper.close();

	    Database.deleteDatabase(context);
	    mDbOpenHelper = new Database(getContext());
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");
		
		// A delete on the bare authority URI wipes every table by deleting the file; selection and
		// arguments are ignored and the returned count is always 1.
		if (uri.equals(Contract.CONTENT_BASE_URI)) {
			deleteDatabase();
			// false asks the resolver not to sync this change to the network.
			getContext().getContentResolver().notifyChange(uri, null, false);
			return 1;
		} else {
			final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		    final SelectionBuilder builder = buildSimpleSelection(uri);
		    int retVal = builder.where(selection, selectionArgs).delete(db);
		    // Observers are notified even when retVal is 0.
		    getContext().getContentResolver().notifyChange(uri, null);
		    return retVal;
		}
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
	    final SelectionBuilder builder = buildSimpleSelection(uri);
	    int retVal = builder.where(selection, selectionArgs).update(db, values);
	    getContext().getContentResolver().notifyChange(uri, null);
	    return retVal;
	}	
	

   @Override
   public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
   throws OperationApplicationException {

      LogUtils.LOGV(TAG,"applyBatch()");
      final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
      db.beginTransaction();
      try {
         
    	 // Each operation runs through this provider's insert, update or delete, which get their
    	 // database from the same helper, so their writes join this transaction. results is passed
    	 // along so later operations can use back-references to earlier results.
    	 final int numOfOperations = operations.size();
    	  
         final ContentProviderResult[] results = new ContentProviderResult[numOfOperations];
         for (int i = 0; i < numOfOperations; i++) {
            results[i] = operations.get(i).apply(this, results, i);
         }
         
         // Reached only if no operation threw; otherwise endTransaction rolls every operation
         // back. The per-operation notifyChange calls have already run by then, even for a batch
         // that is rolled back.
         db.setTransactionSuccessful();
         return results;
         
      } finally {
         db.endTransaction();
      }
   }	
	
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		LogUtils.LOGV(TAG,"bulkInsert(uri=" + uri+ ", values=" + values.length + "item(s))");
		
		final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		// The transaction starts before the URI is matched. A throw, as for an unknown URI, ends it
		// without marking success, so nothing commits there.
		db.beginTransaction();	
		
		try {
		final int match = sUriMatcher.match(uri);
	    
	    switch (match) {
		      case USERS: {
		    	
		    	// Rows are inserted one by one in the order given; with ON CONFLICT REPLACE, a
		    	// later row with the same id replaces an earlier one from the same batch.
		    	for (ContentValues v : values) {
		    		db.insertOrThrow(Tables.USERS, null, v);
		    	}
		        break;
		      }

		      case MESSAGES: {
		    	  
		    	for (ContentValues v : values) {
		    		db.insertOrThrow(Tables.MESSAGES, null, v);
		    	}
		        break;
		      }

		      case MENTIONS: {
		    	for (ContentValues v : values) {
		    		db.insertOrThrow(Tables.MENTIONS, null, v);
		    	}
		        break;
		      }	      
	      
		      default: {
		    	throw new UnsupportedOperationException("Unknown uri: " + uri);
		      }
	    }     
	    
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
		
    	// One notification for the whole batch, sent only after the commit.
    	getContext().getContentResolver().notifyChange(uri, null);
        
		// Returns the number of rows given, which counts replaced duplicates too.
		return values.length;
	}

}
