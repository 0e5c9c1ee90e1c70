/*
 * Keeps key-value strings in a SQLCipher database whose passphrase is random, generated on first
 * use and saved encrypted through CryptoHelper in the default SharedPreferences. open must succeed
 * before putValue or getValue, since both use the database field it sets. When no password can be
 * found, or the found one fails to open the database, the file is deleted and a fresh password
 * made, which discards every stored value.
 */
package com.belrito.android.common.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;

public class EncryptedPreferenceStore {

    private static final String logTag = Logger.getClassTag(EncryptedPreferenceStore.class);
    private static String databaseName = "preference_database";
    private static int databaseVersion = 1;
    private Context context;
    private PreferenceDbHelper dbHelper;
    private SQLiteDatabase database;
    private String password;
    private String packageName;


    public EncryptedPreferenceStore(Context context) {
        this.context = context;
        packageName = context.getApplicationContext().getPackageName();
    }

    public final EncryptedPreferenceStore open() throws SQLException {
        // Fast path for repeat calls: the helper from an earlier open is reused with the cached
        // password; on failure the error is logged and the full setup below runs with a new
        // helper.
        if (null != dbHelper) {
            try {
                database = dbHelper.getWritableDatabase(password);
                return this;
            } catch (Exception e) {
                Logger.logException(logTag, "Cannot open database", e);
            }
        }
        dbHelper = new PreferenceDbHelper(context);
        // Only when no password is cached in this instance is the encrypted copy read from
        // SharedPreferences and decrypted.
        if (TextUtils.isEmpty(password)) {
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
            String encPass = shp.getString("shared_pref_encrypted_preference_pass", null);
            if (!TextUtils.isEmpty(encPass)) {
                password = CryptoHelper.decryptForUser(packageName, encPass);
            }
        }
        if (TextUtils.isEmpty(password)) {
            // With no known password an existing database file cannot be opened, so it is removed
            // before a new password is made.
            deleteOldDatabase();
            password = generatePassword();
        }
        try {
            database = dbHelper.getWritableDatabase(password);
        } catch (Exception e) {
            // The stored password no longer opens the database: start over with a new one
            deleteOldDatabase();
            password = generatePassword();
            database = dbHelper.getWritableDatabase(password);
        }
        return this;
    }

    private void deleteOldDatabase() {
        File originalFile = context.getDatabasePath(databaseName);
        if (originalFile.exists()) {
            if (!originalFile.delete()) {
                Logger.logError(logTag, "Cannot delete OldDatabase");
            }
        }
    }

    public static void flush() {
    }

    public final void putValue(String key, String value) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("value", value);

        // Update first and insert only when no row matched, giving one row per key as long as
        // callers do not run this concurrently; the table itself has no unique constraint on key.
        int rows = database.update("preferences", updateValues, "key=?", new String[]{key});
        if (rows <= 0) {
            updateValues.put("key", key);
            database.insert("preferences", null, updateValues);
        }

    }

    public final String getValue(String key, String defaultValue) {
        String ret = defaultValue;
        Cursor c = database.query("preferences", new String[]{"value"}, "key=?", new String[]{key}, null, null, null);

        // Only the first matching row is read; with no match the supplied default is returned
        // unchanged.
        if (c.moveToFirst()) {
            ret = c.getString(c.getColumnIndex("value"));
        }
        c.close();
        return ret;
    }
    
    private static final class PreferenceDbHelper extends SQLiteOpenHelper {
        PreferenceDbHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }
        
        @Override
        public final void onCreate(SQLiteDatabase db) {
            String DATABASE_CREATE = "create table preferences (_id integer primary key autoincrement, "
            + "key text not null, value text not null);";
            
            db.execSQL(DATABASE_CREATE);
        }
        
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logDebug(logTag, "Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        }
    }
    
    private String generatePassword() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters, since each base-32 digit carries
        // 5 bits (130 / 5 = 26); leading zero digits are dropped, so the string can be shorter.
        String pass = new BigInteger(130, random).toString(32);
        String encPass = CryptoHelper.encryptForUser(context, packageName, pass);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("shared_pref_encrypted_preference_pass", encPass);
        editor.apply();
        return pass;
    }
}
