/*
 * Builds login providers that read the default SharedPreferences on every call, so a later login
 * or logout shows up without building a new provider; an unwritten key reads as false.
 */
package com.syrivel.atouch.infrastructure.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syrivel.android.core.service.user.authentication.LoginService;
import com.syrivel.atouch.domain.login.LoginDataProvider;

/**
 * Data providers reading what the app keeps in its default SharedPreferences.
 */
public class DataProviderFactory {

    public LoginDataProvider newLoginDataProvider(Context context) {
        // Keeping the application context instead of the caller's keeps the provider from holding
        // on to an activity.
        final Context appContext = context.getApplicationContext();
        return new LoginDataProvider() {
            @Override
            public boolean isLoggedUserAnExhibitor() {
                return PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getBoolean(LoginService.LOGGED_USER_IS_EXHIBITOR_KEY, false);
            }
        };
    }
}
