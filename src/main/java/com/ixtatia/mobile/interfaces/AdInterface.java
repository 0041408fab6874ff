/*
 * Calls an ad provider implements to manage banners, pre-roll interstitials and the lifecycle they
 * follow.
 */
package com.ixtatia.mobile.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface AdInterface {
    void requestNewBanner(String url);
    void start();
    void showInterstitial(JSONObject preroll) throws JSONException;
    void finish();
    void showBanner();
    void hideBanner();
    void pause();
    void resume();
}
