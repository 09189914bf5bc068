/*
 * Runs each launcher activity of the app's own package under Robolectric and prints the text and
 * hints a user would see on it. It then does the same for any dialog that the start opened. https:
 * is routed to the loopback licence server first, so checks made at start-up get a refusal instead
 * of reaching the network.
 */
package app.evmeria.newtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's part: starts each MAIN/LAUNCHER activity of this package and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        LicenceServer.routeHttps();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        for (ResolveInfo entry : ctx.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // Taking the latest dialog before the start keeps an earlier activity's dialog from
            // being printed again; with no dialog at all both are null and the block is skipped.
            Dialog before = ShadowDialog.getLatestDialog();
            Activity activity = Robolectric.buildActivity(type).setup().get();
            System.out.println("== " + entry.activityInfo.name);
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog.isShowing()) {
                System.out.println(" dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    /**
     * Walks depth-first in child order; EditText and Button are TextViews too, so their text and
     * hints are printed.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            if (text.getHint() != null) System.out.println("  hint: " + text.getHint());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
