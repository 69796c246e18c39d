/*
 * Serves session rows to content resolvers under the session authority and hands each request to a
 * DAO built in onCreate. A URI either names the whole table or, with a numeric last segment, a
 * single row. Table URIs pass the caller's selection to the DAO, and row URIs pass the parsed id.
 * Each change calls notifyChange (on the new row's URI for inserts), and each query cursor
 * registers for the request URI, so open cursors on that URI learn of later changes.
 */
package com.evnonex.driversed.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.evnonex.driversed.data.Session.SessionItem;

public class SessionProvider extends ContentProvider
	{
	/**The DAO for performing the actual operation requested with the ContentProvider.*/
	private DAO mDAO;

	/**UriMatcher IDs for the possible URIs*/
	private static final int SESSION = 1;
	/**
	 * These are the codes sUriMatcher.match returns. Any other URI gives UriMatcher.NO_MATCH and
	 * reaches the default branches, which throw IllegalArgumentException.
	 */
	private static final int SESSION_ID = 2;

	/**The  URI matcher for this content provider.*/
	private static final UriMatcher sUriMatcher;

	static
		{
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Session.AUTHORITY, SessionItem.TABLE_NAME, SESSION);
		// "#" matches only a run of digits, so ".../session/12" gives SESSION_ID and
		// ".../session/abc" gives no match.
		sUriMatcher.addURI(Session.AUTHORITY, SessionItem.TABLE_NAME + "/#", SESSION_ID);
		}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
		{
		int count;

        switch (sUriMatcher.match(uri))
        	{
            case SESSION:
                count = mDAO.deleteSession(selection, selectionArgs);
                break;
            case SESSION_ID:
                int sessionId = Integer.parseInt(uri.getPathSegments().get(SessionItem.SESSION_ID_PATH_POSITION));
                count = mDAO.deleteSessionById(sessionId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
		}


	@Override
	public String getType(Uri uri)
		{
		switch (sUriMatcher.match(uri))
			{
			case SESSION:
			    return SessionItem.CONTENT_TYPE;
			case SESSION_ID:
			    return SessionItem.CONTENT_ITEM_TYPE;
			default:
			    throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}


	@Override
	public Uri insert(Uri uri, ContentValues values)
		{
		// Inserts are accepted only on the table URI, and a row URI throws.
		if (sUriMatcher.match(uri) != SESSION)	throw new IllegalArgumentException("Unknown URI " + uri);

		long rowId = mDAO.insertSession(values);

		// The provider takes any rowId of 0 or less as a failure and raises it as an SQLException
		// instead of returning a URI.
		if (rowId > 0)
			{
			Uri newSessionUri = ContentUris.withAppendedId(SessionItem.CONTENT_ID_URI_BASE, rowId);
			getContext().getContentResolver().notifyChange(newSessionUri, null);
			return newSessionUri;
			}
		else
			{
			throw new SQLException("Failed to insert row into " + uri);
			}
		}


	@Override
	public boolean onCreate()
		{
		mDAO = new DAO(getContext());
		// Returning true tells the platform the provider loaded, and mDAO is set here before any
		// query, insert, update or delete reaches it.
		return true;
		}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
		{
		Cursor cursor;
		switch (sUriMatcher.match(uri))
			{
			case SESSION:
				cursor = mDAO.querySession(projection, selection, selectionArgs, sortOrder);
				break;
			case SESSION_ID:
				int sessionId = Integer.parseInt(uri.getPathSegments().get(SessionItem.SESSION_ID_PATH_POSITION));
				cursor = mDAO.querySessionById(sessionId, projection);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		// Ties the cursor to the request URI, so a later notifyChange on that URI tells the
		// cursor's observers that its data changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
		}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
		int count;

        switch (sUriMatcher.match(uri))
        	{
            case SESSION:
                count = mDAO.updateSession(values, selection, selectionArgs);
                break;
            case SESSION_ID:
                int sessionId = Integer.parseInt(uri.getPathSegments().get(SessionItem.SESSION_ID_PATH_POSITION));
                count = mDAO.updateSessionById(sessionId, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

        // As in delete, this runs whatever the count, so observers hear of updates that matched no
        // rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
		}


	/**For testing.*/
	public DatabaseHelper getDbHelperForTest()
		{
		return this.mDAO.getDbHelperForTest();
		}
	}
