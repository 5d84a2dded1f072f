package pl.net.cylator.eremiza.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.net.cylator.eremiza.model.Adm;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;

/**
 * The app's local store. Users and alarms are kept as their JSON (as the API sends them) beside
 * the columns that are searched or sorted, and those the JSON leaves out because they are
 * transient in the model: password hash, logged-in flag and alarm travel time. Each call opens
 * the database and closes it when done.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "eremiza.db";
    /**
     * Raising this runs onUpgrade, which leaves the tables as they are, so existing databases
     * would keep the old columns.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * readUser reads these by index, so the order json, hash, flag must stay.
     */
    private static final String[] USER_COLUMNS = {"json", "password_hash", "logged_in"};

    /**
     * Same date format as Datagram, so stored JSON parses like the API's own.
     */
    private final Gson gson = new GsonBuilder().setDateFormat(Constants.JSON_DATE_FORMAT).create();

    public DatabaseAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, login TEXT, password_hash TEXT, logged_in INTEGER, json TEXT)");
        // aquired is epoch milliseconds for sorting, status the AlarmNotificationStatus number,
        // time_cost may be NULL.
        db.execSQL("CREATE TABLE alarm (id INTEGER PRIMARY KEY, ou_id INTEGER, aquired INTEGER, deleted INTEGER, status INTEGER, time_cost INTEGER, json TEXT)");
        // One row per teryt; modified is epoch milliseconds.
        db.execSQL("CREATE TABLE adm (teryt TEXT PRIMARY KEY, name TEXT, modified INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only one schema version.
    }

    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.getId());
        values.put("login", user.getLogin());
        values.put("password_hash", user.getPasswordHash());
        values.put("logged_in", user.getLoggedIn() ? 1 : 0);
        values.put("json", gson.toJson(user));
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Only one user is stored as logged in, the one getCurrentUser returns.
            if (user.getLoggedIn()) {
                ContentValues loggedOut = new ContentValues();
                loggedOut.put("logged_in", 0);
                // The saved user's own row is skipped because the insert below replaces it anyway.
                db.update("user", loggedOut, "id <> ?", new String[]{Long.toString(user.getId())});
            }
            // On an existing id the old row is deleted and a new one inserted, so every column is
            // rewritten.
            db.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            // Closing after each call means no cursor may outlive the method; each is fully read
            // before this runs.
            close();
        }
    }

    public User getUser(String login) {
        try {
            // login is not unique in the schema; with several matching rows the first the cursor
            // yields is returned.
            return readUser(getReadableDatabase().query("user", USER_COLUMNS, "login = ?", new String[]{login}, null, null, null));
        } finally {
            close();
        }
    }

    /**
     * The user stored as logged in, or null.
     */
    public User getCurrentUser() {
        try {
            return readUser(getReadableDatabase().query("user", USER_COLUMNS, "logged_in = ?", new String[]{"1"}, null, null, null));
        } finally {
            close();
        }
    }

    /**
     * Keeps the row, with its stored hash, unlike clearUser, which deletes it.
     */
    public void logoutUser(long id) {
        ContentValues values = new ContentValues();
        values.put("logged_in", 0);
        try {
            getWritableDatabase().update("user", values, "id = ?", new String[]{Long.toString(id)});
        } finally {
            close();
        }
    }

    public void clearUser(long id) {
        try {
            getWritableDatabase().delete("user", "id = ?", new String[]{Long.toString(id)});
        } finally {
            close();
        }
    }

    private User readUser(Cursor cursor) {
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The JSON never carries the transient fields, so the column values set next are their
            // only source.
            User user = gson.fromJson(cursor.getString(0), User.class);
            user.setPasswordHash(cursor.getString(1));
            // Only exactly 1 counts, matching the "1" used in getCurrentUser.
            user.setLoggedIn(cursor.getInt(2) == 1);
            return user;
        } finally {
            cursor.close();
        }
    }

    public void saveAlarm(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("id", alarm.getId());
        values.put("ou_id", alarm.getOuId());
        // A null acquired date or status throws here, before the database is touched.
        values.put("aquired", alarm.getAquired().getTime());
        values.put("deleted", alarm.isDeleted() ? 1 : 0);
        values.put("status", alarm.getStatus().getNumber());
        values.put("time_cost", alarm.getTimeCost());
        // The JSON leaves out time_cost, so its column is the only copy.
        values.put("json", gson.toJson(alarm));
        try {
            getWritableDatabase().insertWithOnConflict("alarm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    public boolean isAlarmPersisted(Alarm alarm) {
        try {
            Cursor cursor = getReadableDatabase().query("alarm", new String[]{"id"}, "id = ?", new String[]{Long.toString(alarm.getId())}, null, null, null);
            try {
                // True for any stored row with this id, one marked deleted included.
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
    }

    /**
     * The stored travel time in seconds, 0 when unknown.
     */
    public long getAlarmTimeCost(long id) {
        try {
            Cursor cursor = getReadableDatabase().query("alarm", new String[]{"time_cost"}, "id = ?", new String[]{Long.toString(id)}, null, null, null);
            try {
                // A NULL time_cost also gives 0, since Cursor.getLong reads NULL as 0.
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
    }

    public AlarmNotificationStatus getAlarmNotificationStatus(long id) {
        try {
            Cursor cursor = getReadableDatabase().query("alarm", new String[]{"status"}, "id = ?", new String[]{Long.toString(id)}, null, null, null);
            try {
                // Null when no row with this id exists.
                return cursor.moveToFirst() ? AlarmNotificationStatus.fromNumber(cursor.getInt(0)) : null;
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
    }

    /**
     * The unit's alarms that are not deleted, newest acquired first.
     */
    public List<Alarm> getAlarmList(long ouId, int count, int offset) {
        List<Alarm> alarmList = new ArrayList<>();
        try {
            // Example: count 20, offset 40 gives the third page of 20 alarms. The limits are bound
            // as strings, which SQLite turns into integers.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT json, time_cost FROM alarm WHERE ou_id = ? AND deleted = 0 ORDER BY aquired DESC LIMIT ? OFFSET ?",
                    new String[]{Long.toString(ouId), Integer.toString(count), Integer.toString(offset)});
            try {
                while (cursor.moveToNext()) {
                    Alarm alarm = gson.fromJson(cursor.getString(0), Alarm.class);
                    // isNull comes first because getLong would turn NULL into 0, losing the
                    // difference between unknown and zero.
                    alarm.setTimeCost(cursor.isNull(1) ? null : cursor.getLong(1));
                    alarmList.add(alarm);
                }
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
        return alarmList;
    }

    public void saveAdm(Adm adm) {
        ContentValues values = new ContentValues();
        values.put("teryt", adm.getTeryt());
        values.put("name", adm.getName());
        // A null modification date throws before the database is touched.
        values.put("modified", adm.getModified().getTime());
        try {
            getWritableDatabase().insertWithOnConflict("adm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    /**
     * The newest modification date stored, or null when there is none.
     */
    public Date getLastAdmModified() {
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(modified) FROM adm", null);
            try {
                // MAX over an empty table still returns one row holding NULL, hence the isNull
                // check.
                return cursor.moveToFirst() && !cursor.isNull(0) ? new Date(cursor.getLong(0)) : null;
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
    }
}
