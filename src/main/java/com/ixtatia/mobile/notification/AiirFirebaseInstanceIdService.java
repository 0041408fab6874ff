package com.ixtatia.mobile.notification;

import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Called to retrieve FCM token (for sending push notifications)
 */
public class AiirFirebaseInstanceIdService extends FirebaseInstanceIdService {
    public static final String TAG = AiirFirebaseInstanceIdService.class.getSimpleName();

    /**
     * Runs when the FCM token changes. The old backend registration no longer covers the new
     * token, so the flag is cleared before any attempt.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // a new token has not been registered yet
        NotificationsPreferenceManager.setNotificationTokenRegistered(this, false);

        // if notifications are disabled, wait until the user physically re-enables it in settings before registering
        if (NotificationsPreferenceManager.getNotificationsEnabled(this)) {
            // Asynchronous. The flag turns true only after the backend accepts the token.
            RegisterFirebaseTokenUtil.registerNewToken(this);
        }
    }
}
