// Stand-in for strongSwan's profile store: profiles kept in an SQLite database in the app's
// database directory.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * Offers only open, close, insert and lookup by id or UUID, while strongSwan's profile store also
 * updates, deletes and lists all profiles.
 */
public class VpnProfileDataSource {

    public static final String KEY_ID = "_id";
    /** Column name, also the extra that carries a profile's UUID string to CharonVpnService. */
    public static final String KEY_UUID = "_uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_GATEWAY = "gateway";
    public static final String KEY_VPN_TYPE = "vpn_type";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_CERTIFICATE = "certificate";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_SELECTED_APPS = "selected_apps";

    private static final String DATABASE_NAME = "strongswan_profiles.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_VPNPROFILE = "vpnprofile";

    /**
     * Only the columns the app fills in; strongSwan's profile table also has MTU, port, remote
     * identity and further settings.
     */
    private static final String[] ALL_COLUMNS = {
            KEY_ID, KEY_UUID, KEY_NAME, KEY_GATEWAY, KEY_VPN_TYPE, KEY_USERNAME, KEY_PASSWORD,
            KEY_CERTIFICATE, KEY_FLAGS, KEY_SELECTED_APPS
    };

    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_VPNPROFILE + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_UUID + " TEXT NOT NULL UNIQUE, "
            + KEY_NAME + " TEXT, "
            + KEY_GATEWAY + " TEXT, "
            + KEY_VPN_TYPE + " TEXT, "
            + KEY_USERNAME + " TEXT, "
            + KEY_PASSWORD + " TEXT, "
            + KEY_CERTIFICATE + " TEXT, "
            + KEY_FLAGS + " INTEGER, "
            + KEY_SELECTED_APPS + " TEXT)";

    private final Context mContext;
    private DatabaseHelper mHelper;
    private SQLiteDatabase mDatabase;

    public VpnProfileDataSource(Context context) {
        mContext = context;
    }

    /** Opens the database, creating it when needed; throws android.database.SQLException. */
    public VpnProfileDataSource open() {
        if (mDatabase == null) {
            mHelper = new DatabaseHelper(mContext);
            mDatabase = mHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
            mDatabase = null;
        }
    }

    /** Stores the profile and returns it with its new id set, or null when the insert fails. */
    public VpnProfile insertProfile(VpnProfile profile) {
        long id = database().insert(TABLE_VPNPROFILE, null, toValues(profile));
        if (id == -1) {
            return null;
        }
        profile.setId(id);
        return profile;
    }

    /** The profile with this row id, or null when there is none. */
    public VpnProfile getVpnProfile(long id) {
        return queryOne(KEY_ID + " = ?", String.valueOf(id));
    }

    /** The profile with this UUID, or null when there is none. */
    public VpnProfile getVpnProfile(String uuid) {
        return uuid == null ? null : queryOne(KEY_UUID + " = ?", uuid);
    }

    private VpnProfile queryOne(String selection, String arg) {
        Cursor cursor = database().query(TABLE_VPNPROFILE, ALL_COLUMNS, selection,
                new String[]{arg}, null, null, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private SQLiteDatabase database() {
        if (mDatabase == null) {
            throw new IllegalStateException("VpnProfileDataSource is not open");
        }
        return mDatabase;
    }

    private static ContentValues toValues(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(KEY_UUID, profile.getUUID().toString());
        values.put(KEY_NAME, profile.getName());
        values.put(KEY_GATEWAY, profile.getGateway());
        // Stores the enum constant's name, whereas strongSwan stores the type's own identifier
        // string in this column.
        values.put(KEY_VPN_TYPE, profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put(KEY_USERNAME, profile.getUsername());
        values.put(KEY_PASSWORD, profile.getPassword());
        values.put(KEY_CERTIFICATE, profile.getCertificateAlias());
        values.put(KEY_FLAGS, profile.getFlags());
        VpnProfile.SelectedAppsHandling handling = profile.getSelectedAppsHandling();
        values.put(KEY_SELECTED_APPS, handling == null ? null : handling.name());
        return values;
    }

    private static VpnProfile fromCursor(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
        profile.setUUID(UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UUID))));
        profile.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
        profile.setGateway(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GATEWAY)));
        String type = cursor.getString(cursor.getColumnIndexOrThrow(KEY_VPN_TYPE));
        profile.setVpnType(type == null ? null : VpnType.valueOf(type));
        profile.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNAME)));
        profile.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PASSWORD)));
        profile.setCertificateAlias(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CERTIFICATE)));
        int flags = cursor.getColumnIndexOrThrow(KEY_FLAGS);
        profile.setFlags(cursor.isNull(flags) ? null : cursor.getInt(flags));
        String handling = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SELECTED_APPS));
        profile.setSelectedAppsHandling(handling == null
                ? null : VpnProfile.SelectedAppsHandling.valueOf(handling));
        return profile;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        /**
         * No migration runs here, unlike strongSwan's store, which upgrades its table through many
         * schema versions.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
