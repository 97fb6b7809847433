package com.syrivel.android.core.service.user.authentication;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The signed-in user as sign-in stored it in the app's default SharedPreferences: the user id
 * under "logged_user_id" (empty when nobody is signed in) and whether the user is an exhibitor
 * under "logged_user_is_exhibitor".
 */
public final class LoginService {

    public static final String LOGGED_USER_ID_KEY = "logged_user_id";
    public static final String LOGGED_USER_IS_EXHIBITOR_KEY = "logged_user_is_exhibitor";

    private LoginService() {
    }

    public static String getLoggedUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LOGGED_USER_ID_KEY, "");
    }
}
