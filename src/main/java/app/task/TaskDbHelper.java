/*
 * Opens the SQLite database "taskDb" at schema version 1 and creates one table, taskTb, which
 * holds a task id, a target id and a rewards flag per row. An upgrade drops that table and
 * recreates it, so stored rows do not survive a version change.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TaskDbHelper extends SQLiteOpenHelper {
    //表名为taskTb
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS taskTb ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "taskId VARCHAR,"
            + "targetId VARCHAR,"
            + "rewards boolean)";
    public TaskDbHelper(Context context) {
        super(context, "taskDb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS taskTb");
        onCreate(db);
    }
}
