/*
 * Accepts rows from other apps into a local SQLite table and turns down every other operation:
 * query and getType return null, and update and delete report zero rows.
 */
package com.galrotix.sdk.task.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.task.TaskDbHelper;

/**
 * The target app of a task verified by app reports the task here: it inserts (taskId, targetId,
 * rewards 0) into TaskDbHelper's table taskTb through
 * content://com.galrotix.candyfrenzyline.taskprovider/taskTb. The next resume pays the task once
 * and marks it rewarded (TaskShowMsg.rewardsCompleteTaskByApp). Only inserts are taken.
 */
public class TaskProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Each insert uses a new helper and connection, closed in finally, so no database handle
		// outlives the call.
		SQLiteDatabase db = new TaskDbHelper(getContext()).getWritableDatabase();
		try {
			// The values go into taskTb as given, with no column check; SQLiteDatabase.insert
			// returns -1 when the row cannot be written, for example on a constraint violation.
			long id = db.insert("taskTb", null, values);
			// A negative id means no row, so the result is null; otherwise the row id is appended
			// to the caller's uri, so id 7 gives .../taskTb/7.
			return id < 0 ? null : ContentUris.withAppendedId(uri, id);
		} finally {
			db.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
