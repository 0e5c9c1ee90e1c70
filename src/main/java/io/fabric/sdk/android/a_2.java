/*
 * Registers activity lifecycle callbacks on the application object and can unregister them later.
 * Each call to a(b) wraps a b in an ActivityLifecycleCallbacks that forwards the created, started,
 * resumed, paused and stopped events. It registers that wrapper and records it in the a_3 holder,
 * and a() walks the record and unregisters each entry. Below API 14 no holder is created, so
 * registration returns false and a() does nothing.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * 监听Activity的生命周期
 */
public final class a_2 {
    /**
     * Stays null below API 14, and every method checks for that first.
     */
    private a_3 b;
    private final Application a;

    public a_2(Context context) {
        // The application context is used so the registration belongs to the process rather than
        // to a single activity.
        this.a = (Application) context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 14) {
            this.b = new a_3(this.a);
        }
    }

    public void a() {
        if (this.b != null) {
            for (Application.ActivityLifecycleCallbacks callbacks : this.b.a) {
                this.b.b.unregisterActivityLifecycleCallbacks(callbacks);
            }
            return;
        }
    }

    /**
     * Returns true only when the wrapper was registered and recorded; passing the same b again
     * creates a separate wrapper and a second registration.
     */
    public boolean a(final b callbacks) {
        if (this.b == null ||
                this.b.b == null) {
            return false;
        }

        Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callbacks.a(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callbacks.b(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callbacks.c(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Stopped maps to e and paused maps to d, which follows the declaration order of
                // b's methods rather than the order here.
                callbacks.e(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callbacks.d(activity);
            }

            // Saved-state and destroyed events are not forwarded.
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        this.b.b.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        this.b.a.add(lifecycleCallbacks);
        return true;
    }


    /**
     * Every method is empty, so a subclass overrides only the events it needs.
     */
    public abstract static class b {
        public void a(Activity activity) {
        }

        public void b(Activity activity) {
        }

        public void c(Activity activity) {
        }

        public void d(Activity activity) {
        }

        public void e(Activity activity) {
        }
    }

    static final class a_3 {
        /**
         * Every callback registered through this wrapper, kept so that a() can unregister them.
         */
        private final Set<Application.ActivityLifecycleCallbacks> a = new HashSet<Application.ActivityLifecycleCallbacks>();
        private final Application b;

        a_3(Application application) {
            this.b = application;
        }
    }
}
