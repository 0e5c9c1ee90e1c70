/*
 * Context wrapper that gives a component its own storage. File, cache, external and database
 * directories are redirected into a subdirectory named by componentPath, and shared preference
 * names are prefixed with componentName and a colon. All other calls pass through to the wrapped
 * context.
 */
package io.fabric.sdk.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 文件路径管理类
 */
final class d extends ContextWrapper {
    private final String b;
    private final String a;

    public d(Context base, String componentName, String componentPath) {
        super(base);
        this.b = componentName;
        this.a = componentPath;
    }

    @Override
    public File getDatabasePath(String name) {
        // Places the database in a subdirectory of the default databases directory; mkdirs creates
        // that subdirectory so SQLite can open the file.
        File file = new File(super.getDatabasePath(name).getParentFile(), this.a);
        file.mkdirs();
        return new File(file, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory) {
        // The mode argument is ignored; the file is opened directly at the redirected path.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), cursorFactory);
    }

    @TargetApi(11)
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler databaseErrorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), cursorFactory, databaseErrorHandler);
    }

    @Override
    public File getFilesDir() {
        // Unlike getDatabasePath, these directory overrides do not create the subdirectory.
        return new File(super.getFilesDir(), this.a);
    }

    @TargetApi(8)
    @Override
    public File getExternalFilesDir(String type) {
        return new File(super.getExternalFilesDir(type), this.a);
    }

    @Override
    public File getCacheDir() {
        return new File(super.getCacheDir(), this.a);
    }

    @TargetApi(8)
    @Override
    public File getExternalCacheDir() {
        return new File(super.getExternalCacheDir(), this.a);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Example: componentName "core" and name "prefs" open the preferences file "core:prefs".
        return super.getSharedPreferences(this.b + ":" + name, mode);
    }
}
