/*
 * Shows short or long toasts from any thread by posting the Toast call to the context's main
 * looper, where UI work must run.
 */
package com.belrito.android.log;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class ToastUtils
{
    public static void showShortToast (final Context ctx, final String msg)
    {
        // The Handler on the main looper makes sure the toast is created on the UI thread even
        // when the caller is a background thread. The call returns before the toast appears.
        new Handler(ctx.getMainLooper()).post(new Runnable()
        {
            @Override
            public final void run ()
            {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showLongToast (final Context ctx, final String msg)
    {
        new Handler(ctx.getMainLooper()).post(new Runnable()
        {
            @Override
            public final void run ()
            {
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
