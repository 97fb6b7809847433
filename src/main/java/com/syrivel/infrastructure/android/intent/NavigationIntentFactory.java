package com.syrivel.infrastructure.android.intent;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that ask the app to navigate. A smart action is a path such as "scan_history/42"; the
 * app's navigation receives it as a broadcast of this package.
 */
public final class NavigationIntentFactory {

    public static final String ACTION_SMART_ACTION = "com.syrivel.android.intent.action.SMART_ACTION";
    public static final String EXTRA_SMART_ACTION = "smart_action";

    private NavigationIntentFactory() {
    }

    public static Intent newSmartActionIntent(String smartAction, Context context) {
        Intent intent = new Intent(ACTION_SMART_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_SMART_ACTION, smartAction);
        return intent;
    }
}
