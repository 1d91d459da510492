package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.DBMotion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class KineticDBOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "kinetic";
    private static final String TABLE_NAME = "motion";

    public KineticDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String TABLE_CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME + " ('id' INTEGER PRIMARY KEY, 'motion' TEXT);";

    public int getCount() {
        String countQuery = "SELECT * FROM '" + TABLE_NAME + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultSet = db.rawQuery(countQuery, null);
        int count = resultSet.getCount();
        resultSet.close();
        return count;
    }

    public void saveMotion(String motion) {
        final int MAX_ENTRIES = 100;

        if (getCount() < MAX_ENTRIES) {
            ContentValues values = new ContentValues();
            values.put("motion", motion);

            SQLiteDatabase database = this.getWritableDatabase();
            database.insert(TABLE_NAME, null, values);
            database.close();
            close();
        }
    }

    private static final String TABLE_DELETE_WHERE_CLAUSE = "id = ?;";

    public void deleteMotion(DBMotion motion) {
        getWritableDatabase().delete(TABLE_NAME, TABLE_DELETE_WHERE_CLAUSE, new String[]{String.valueOf(motion.getId())});
        close();
    }

    private static final String TABLE_SELECT_QUERY = "SELECT * FROM '" + TABLE_NAME + "'";

    public ArrayList<DBMotion> getAllMotions(){
        ArrayList<DBMotion> motionArrayList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery(TABLE_SELECT_QUERY, null);
        if (cursor.moveToFirst()) {
            do {
                DBMotion dbMotion = new DBMotion(cursor.getInt(0), cursor.getString(1));
                motionArrayList.add(dbMotion);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return motionArrayList;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
