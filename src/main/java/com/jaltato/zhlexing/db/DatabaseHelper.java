/*
 * Stores logins and their bound devices in one SQLite table, user_message, through a single shared
 * helper. Each write takes sixteen positional arguments that toValues pairs with SAVE_COLUMNS or
 * UPDATE_COLUMNS, dropping those meant to leave a column alone. saveUserMessage updates matching
 * rows or adds one, while updateDevice only updates. Reads hand back each row as a map of column
 * name to text.
 */
package com.jaltato.zhlexing.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's local store. Table user_message holds one row for each login and bound device, with
 * the login's details repeated on each of its rows.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "zhlexing.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "user_message";
    /** An int argument with this value leaves its column as it is. */
    private static final int KEEP = 10000;
    // Columns of the 16 arguments of each write, in order; null marks the two arguments (a flag
    // and a count) that map to no column.
    private static final String[] SAVE_COLUMNS = {"user_name", "login_id", "token", "user_password", "time",
            "device_version", null, null, "bind_device_number", "device_selector", "bt_imei", "bt_mac",
            "device_nike", "device_type", "device_imei", "device_iccid"};
    /**
     * Each array must list its columns in the exact order of its method's parameters; moving a
     * parameter without moving its name here writes the value to the wrong column.
     */
    private static final String[] UPDATE_COLUMNS = {"bt_mac", "device_type", "bt_imei", "device_version",
            "device_imei", "device_iccid", null, null, "bind_device_number", "device_selector", "login_id",
            "user_name", "device_nike", "token", "user_password", "time"};

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // The application context keeps the shared helper from holding on to a screen.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column but _id is TEXT, so numbers are stored as their text, and ordering by time
        // needs the CAST in getLoginInfo.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, "
                + "user_name TEXT, user_password TEXT, token TEXT, time TEXT, bind_device_number TEXT, "
                + "device_selector TEXT, bt_imei TEXT, bt_mac TEXT, device_nike TEXT, device_type TEXT, "
                + "device_version TEXT, device_imei TEXT, device_iccid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows whose keyColumn equals keyValue, each as column name to text. A null filterValue adds
     * no second condition; otherwise filterColumn must equal it too.
     */
    public ArrayList<HashMap<String, String>> queryList(String table, String keyColumn, String keyValue,
                                                        String filterColumn, String filterValue) {
        // Table and column names are joined into the SQL as given; only the values are bound as
        // arguments.
        String where = keyColumn + " = ?";
        // String.valueOf turns a null keyValue into the text "null", which is then matched
        // literally.
        String[] args = {String.valueOf(keyValue)};
        if (filterValue != null) {
            where += " AND " + filterColumn + " = ?";
            args = new String[]{String.valueOf(keyValue), filterValue};
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Rows come back in _id order, which is the order they were added.
        try (Cursor cursor = getReadableDatabase().query(table, null, where, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(toMap(cursor));
            }
        }
        return rows;
    }

    /**
     * One column of the row of this login and device number, or null when there is none.
     */
    public Object queryValue(String table, String keyColumn, String keyValue, String column, String deviceNumber) {
        // A null deviceNumber becomes the text "null" here, so the filter still applies rather
        // than being dropped.
        ArrayList<HashMap<String, String>> rows = queryList(table, keyColumn, keyValue, "bind_device_number", String.valueOf(deviceNumber));
        // When several rows match, the first one added wins; an unknown column name also gives
        // null.
        return rows.isEmpty() ? null : rows.get(0).get(column);
    }

    /**
     * The row of the latest login (the newest time), or null when nothing is stored.
     */
    public HashMap<String, String> getLoginInfo() {
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null,
                "CAST(time AS INTEGER) DESC, _id DESC", "1")) {
            return cursor.moveToFirst() ? toMap(cursor) : null;
        }
    }

    private static HashMap<String, String> toMap(Cursor cursor) {
        HashMap<String, String> row = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // getString gives null for a SQL NULL, so unset columns map to null.
            row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        return row;
    }

    /**
     * Saves a login's details and, with a device number, that device's row. The rows of this login
     * (and device) are updated, or a row is added when there is none. A null text or a selector of
     * 10000 leaves its column as it is.
     */
    public long saveUserMessage(String userName, String loginId, String token, String userPassword, String time,
                                String deviceVersion, boolean flag, int count, String deviceNumber, int deviceSelector,
                                String btImei, String btMac, String deviceNike, String deviceType, String deviceImei,
                                String deviceIccid) {
        ContentValues values = toValues(SAVE_COLUMNS, userName, loginId, token, userPassword, time, deviceVersion,
                null, null, deviceNumber, deviceSelector, btImei, btMac, deviceNike, deviceType, deviceImei, deviceIccid);
        String where = "login_id = ?";
        String[] args = {String.valueOf(loginId)};
        // Without a device number, the update reaches every row of the login, whatever device each
        // holds.
        if (deviceNumber != null) {
            where += " AND bind_device_number = ?";
            args = new String[]{String.valueOf(loginId), deviceNumber};
        }
        SQLiteDatabase db = getWritableDatabase();
        // With nothing to write, the update is skipped and the insert below runs.
        int updated = values.size() == 0 ? 0 : db.update(TABLE, values, where, args);
        // The result has two meanings: the count of rows updated, or, when none matched, the new
        // row's id from insert (-1 if the insert fails).
        return updated > 0 ? updated : db.insert(TABLE, null, values);
    }

    /**
     * Updates the rows of a bound device, by its number, and only the given login's row when a
     * login id is given. A null text or a selector of 10000 leaves its column as it is.
     */
    public int updateDevice(String btMac, String deviceType, String btImei, String deviceVersion, String deviceImei,
                            String deviceIccid, boolean flag, int count, String deviceNumber, int deviceSelector,
                            String loginId, String userName, String deviceNike, String token, String userPassword,
                            String time) {
        // deviceNumber and loginId go in as null, so they only choose rows and are never written
        // by this method.
        ContentValues values = toValues(UPDATE_COLUMNS, btMac, deviceType, btImei, deviceVersion, deviceImei,
                deviceIccid, null, null, null, deviceSelector, null, userName, deviceNike, token, userPassword, time);
        String where = "bind_device_number = ?";
        String[] args = {String.valueOf(deviceNumber)};
        // With no login id, every login bound to this device number is updated.
        if (loginId != null) {
            where += " AND login_id = ?";
            args = new String[]{String.valueOf(deviceNumber), loginId};
        }
        return values.size() == 0 ? 0 : getWritableDatabase().update(TABLE, values, where, args);
    }

    private static ContentValues toValues(String[] columns, Object... args) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            // Only an Integer can equal KEEP, so a text argument "10000" is still written. For
            // example, deviceSelector 10000 is skipped, but 3 is stored as "3".
            if (columns[i] != null && args[i] != null && !Integer.valueOf(KEEP).equals(args[i])) {
                values.put(columns[i], String.valueOf(args[i]));
            }
        }
        return values;
    }
}
