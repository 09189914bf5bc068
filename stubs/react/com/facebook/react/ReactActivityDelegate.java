/* Stand-in for React Native's ReactActivityDelegate: no renderer runs here, so it shows the name of the component it was asked to start. */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivityDelegate {

    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        TextView root = new TextView(activity);
        root.setText(mainComponentName);
        activity.setContentView(root);
    }
}
