/*
 * Stand-in for SQLCipher's SQLException (net.zetetic android-database-sqlcipher, whose served
 * artifact holds Android native libraries that can't load on this host). The stand-in database
 * hands on to android.database.sqlite, with no encryption, and fails with that package's
 * exceptions; this type is the unchecked one the app's signatures name.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
}
