package com.evnonex.driversed.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

/**
 * Content provider for student records, backed by the DAO.
 */
public class StudentProvider extends ContentProvider
{
    private DAO mDAO;

    // Constants used mainly for URI matching.
    private static final int STUDENT = 1;
    private static final int STUDENT_ID = 2;

    // Uri matcher used by this content provider.
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        sUriMatcher.addURI(Student.AUTHORITY, Student.StudentItem.TABLE_NAME, STUDENT);
        sUriMatcher.addURI(Student.AUTHORITY, Student.StudentItem.TABLE_NAME+"/#", STUDENT_ID);
    }

    /**
     * {@inheritDoc}
     * @return the MIME type for the requested URI match
     */
    @Override
    public String getType(Uri uri)
    {
        switch (sUriMatcher.match(uri))
        {
            case STUDENT:
                return Student.StudentItem.CONTENT_TYPE;

            case STUDENT_ID:
                return Student.StudentItem.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int delCount;

        switch(sUriMatcher.match(uri))
        {
            case STUDENT:
                delCount = mDAO.deleteStudent(selection, selectionArgs);
                break;

            case STUDENT_ID:
                int studentId = Integer.parseInt(uri.getPathSegments().get(Student.StudentItem.STUDENT_ID_PATH_POSITION));
                delCount = mDAO.deleteStudentById(studentId);
                break;

            // If the incoming pattern is invalid, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(uri, null);

        return delCount;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Validate the requested uri.
        if (sUriMatcher.match(uri) != STUDENT)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }


        long rowID = mDAO.insertStudent(values);

        // If the insert succeeded, the row ID exists.
        if (rowID > 0L)
        {
            // Creates a URI with the student ID pattern and the new row ID appended to it.
            Uri newStudentUri = ContentUris.withAppendedId(Student.StudentItem.CONTENT_ID_URI_BASE, rowID);

            // Notifies observers registered against this provider that the data changed.
            getContext().getContentResolver().notifyChange(newStudentUri, null);
            return newStudentUri;
        }

        // If the insert didn't succeed, throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate()
    {
        mDAO = new DAO(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor c = null;

        switch(sUriMatcher.match(uri))
        {
            case STUDENT:
                c = mDAO.queryStudent(projection, selection, selectionArgs, sortOrder);
                break;

            case STUDENT_ID:
                int studentId = Integer.parseInt(uri.getPathSegments().get(Student.StudentItem.STUDENT_ID_PATH_POSITION));
                c = mDAO.queryStudentById(studentId, projection);
                break;

            // If the incoming pattern is invalid, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int updateCount;

        switch(sUriMatcher.match(uri))
        {
            case STUDENT:
                updateCount = mDAO.updateStudent(values,selection,selectionArgs);
                break;

            case STUDENT_ID:
                int studentId = Integer.parseInt(uri.getPathSegments().get(Student.StudentItem.STUDENT_ID_PATH_POSITION));
                // Perform the update with the requested parameters.
                updateCount = mDAO.updateStudentById(studentId,values);
                break;

            // If the incoming pattern is invalid, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(uri, null);

        return updateCount;
    }

    public DatabaseHelper getDbHelperForTest()
    {
        return mDAO.getDbHelperForTest();
    }
}
