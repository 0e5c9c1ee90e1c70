package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.smartucone.android.R;

import java.lang.ref.WeakReference;

/**
 * A translucent "please wait" screen over the current one, shown by show() and closed by hide()
 * from any screen; back does not close it.
 */
public class ProgressActivity extends AppCompatActivity
{
    private static WeakReference<ProgressActivity> current = new WeakReference<ProgressActivity>(null);
    private static boolean hideRequested;

    public static synchronized void show(Activity activity)
    {
        hideRequested = false;
        activity.startActivity(new Intent(activity, ProgressActivity.class));
    }

    /**
     * Closes the progress screen, also one that was asked for but has not started yet.
     */
    public static synchronized void hide(Context context)
    {
        hideRequested = true;
        ProgressActivity activity = current.get();
        if (activity != null)
        {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        synchronized (ProgressActivity.class)
        {
            if (hideRequested)
            {
                finish();
                return;
            }
            current = new WeakReference<ProgressActivity>(this);
        }
        setContentView(R.layout.progress_activity_layout);
    }

    @Override
    public void onBackPressed()
    {
        // Stays until hide() closes it.
    }

    @Override
    protected void onDestroy()
    {
        synchronized (ProgressActivity.class)
        {
            if (current.get() == this)
            {
                current.clear();
            }
        }
        super.onDestroy();
    }
}
