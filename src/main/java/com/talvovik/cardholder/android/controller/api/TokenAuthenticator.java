/*
 * Reacts to HTTP 401 replies seen by OkHttp. It clears the cached token, user id and logged-in
 * flag, sets the session-expired flag and calls ChipData's RestoreDB, then declines to retry so
 * the 401 reaches the original caller.
 */
package com.talvovik.cardholder.android.controller.api;

import android.util.Log;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.model.ChipData;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {
    public static final String TAG = "TokenAuthenticator";

    @Override
    public Request authenticate(Route route, Response response) {

        if (response.code() == 401) { //UNAUTHORIZED
            Log.e(TAG, "Token Expired");

            CachedData.setString("token", "");
            CachedData.setInt("user_id", 0);
            CachedData.setBoolean("user_logged_in", false);
            CachedData.setBoolean("check_session_expired", true);
            ChipData.getInstance().RestoreDB();
        }
        // Null is returned for every code, so OkHttp never resends the request and hands the
        // response back unchanged.
        return null; // null indicates no attempt to authenticate
    }
}
