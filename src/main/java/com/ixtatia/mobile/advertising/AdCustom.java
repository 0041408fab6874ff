/*
 * Implements the ad interface with no behaviour: both constructors ignore their arguments, and
 * every banner, interstitial and lifecycle method returns at once without showing anything.
 */
package com.ixtatia.mobile.advertising;

import android.app.Activity;

import com.ixtatia.mobile.interfaces.AdInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCustom implements AdInterface {

    public AdCustom(Activity act) {

    }

    public AdCustom(Activity act, JSONObject arguments) {

    }

    @Override
    public void showBanner() {

    }

    @Override
    public void hideBanner() {

    }

    @Override
    public void requestNewBanner(String adZone) {

    }

    @Override
    public void showInterstitial(JSONObject preroll) throws JSONException {


    }

    @Override
    public void resume() {

    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void finish() {

    }
}
