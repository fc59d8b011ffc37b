// Stand-in for com.sjl.foreground.Foreground (the Foredroid library, not served here): follows the
// app's activities and tells its listeners when the app comes to the foreground or goes to the
// background. Only the members the app calls.
package com.sjl.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static Foreground instance;

    private final Application application;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private int startedActivities;
    // An activity stopped only to be recreated (rotation...) does not send the app to the background.
    private boolean changingConfiguration;

    private Foreground(Application application) {
        this.application = application;
    }

    /** Starts following the activities of this application (once per application). */
    public static Foreground init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised: call Foreground.init(Application) first");
        }
        return instance;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            if (changingConfiguration) {
                changingConfiguration = false;
            } else {
                for (Listener listener : listeners) {
                    listener.onBecameForeground();
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0) {
            if (activity.isChangingConfigurations()) {
                changingConfiguration = true;
            } else {
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
