/*
 * Logger whose methods write to android.util.Log only when the message priority is at or above the
 * threshold held in a; priorities follow Log's constants, from 2 for verbose to 6 for error.
 */
package io.fabric.sdk.android;

import android.util.Log;

/**
 * 日志工具类
 */
public final class b implements k {
    private int a;

    public b() {
        // The default threshold of 3 lets debug and higher through.
        this.a = 3;
    }

    /**
     * The byte value is ignored; this constructor only raises the threshold to 4, so debug and
     * verbose are dropped.
     */
    public b(byte marker) {
        this.a = 4;
    }

    @Override
    public boolean a(int level) {
        // Example: with threshold 4 this returns false for level 3 and true for 4, 5 and 6.
        return this.a <= level;
    }


    @Override
    public void a(String tag, String text, Throwable throwable) {
        if (a(3)) {
            Log.d(tag, text, throwable);
        }
    }

    @Override
    public void b(String tag, String text, Throwable throwable) {
        if (a(5)) {
            Log.w(tag, text, throwable);
        }
    }

    @Override
    public void c(String tag, String text, Throwable throwable) {
        if (a(6)) {
            Log.e(tag, text, throwable);
        }
    }

    /**
     * The two-argument forms map a to debug, b to verbose, c to info, d to warn and e to error.
     */
    @Override
    public void a(String tag, String text) {
        a(tag, text, null);
    }

    @Override
    public void b(String tag, String text) {
        if (a(2)) {
            Log.v(tag, text, null);
        }
    }

    @Override
    public void c(String tag, String text) {
        if (a(4)) {
            Log.i(tag, text, null);
        }
    }

    @Override
    public void d(String tag, String text) {
        b(tag, text, null);
    }

    @Override
    public void e(String tag, String text) {
        c(tag, text, null);
    }

    @Override
    public void f(String tag, String text) {
        if (a(4)) {
            // Prints through Log.println at info priority.
            Log.println(4, tag, text);
        }
    }
}
