package com.ixtatia.mobile.retrofit.model;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's radio info for the app's guid: {"notifications":{"prompt_title":"...","prompt_body":"..."}}.
 */
public class RadioInfo {
    private Notifications notifications;

    public Notifications getNotifications() {
        return notifications;
    }

    /**
     * Title and body of the prompt asking the user to enable push notifications.
     */
    public static class Notifications {
        @SerializedName("prompt_title")
        private String promptTitle;

        @SerializedName("prompt_body")
        private String promptBody;

        public String getPromptTitle() {
            return promptTitle;
        }

        public String getPromptBody() {
            return promptBody;
        }
    }
}
