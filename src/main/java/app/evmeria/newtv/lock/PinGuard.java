package app.evmeria.newtv.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps the main screen behind the PIN: each time it comes to the front the saved session is
 * checked, and without one that holds the user goes back to PinLoginActivity.
 */
final class PinGuard implements Application.ActivityLifecycleCallbacks {

    private static Application installedOn;

    private PinGuard() {}

    static synchronized void ensureInstalled(Activity activity) {
        // One application a process: registering on it once guards every later MainActivity.
        if (installedOn == activity.getApplication()) return;
        installedOn = activity.getApplication();
        installedOn.registerActivityLifecycleCallbacks(new PinGuard());
    }

    @Override public void onActivityResumed(final Activity activity) {
        if (!PinLoginActivity.MAIN.equals(activity.getClass().getName())) return;
        Runnable backToPin = new Runnable() { @Override public void run() {
            activity.startActivity(new Intent(activity, PinLoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        }};
        if (PinSession.isValid(activity)) PinSession.revalidateAsync(activity, backToPin);
        else backToPin.run();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
