/*
 * Fetches a station's configuration as JSON over HTTP, parses it into one shared static Station,
 * and turns playlist links into their first stream URL. httpJSONRequest downloads the body with a
 * blocking OkHttp call and passes it to loadStationJSON. loadStationJSON overwrites fields of
 * curStation in place and returns that same object, so every caller holds the one instance and a
 * later load changes what earlier callers see. resolvePlaylist checks isPlaylist and then calls
 * downloadPlaylist, which saves the playlist to the cache directory and reads it with M3uParser or
 * PlsParser.
 */
package com.ixtatia.mobile.entity;

import android.content.Context;
import android.util.Log;

import com.ixtatia.mobile.util.M3uParser;
import com.ixtatia.mobile.util.PlaylistParser;
import com.ixtatia.mobile.util.PlsParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The station repository class is a container class for our current or active station.

public class StationRepository {

    /**
     * The single Station that every load writes into and returns; a field the new JSON does not
     * set (for example when top-bar is absent) keeps its value from the previous load.
     */
    static Station curStation = new Station();
    static String TAG = "RadioFeed - Station Repository";
    static Boolean isFirstDivider = true;

    /**
     * Blocks until the whole response arrives and reads the body whatever the status code, so an
     * error page reaches loadStationJSON, which returns null if the page is not a JSON object;
     * network failures surface as IOException.
     */
    public static Station httpJSONRequest(String url) throws JSONException, IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.i(TAG, "Received response: " + responseString);
        return loadStationJSON(responseString);
    }

    /**
     * A plain case-sensitive substring test anywhere in the URL, so a host or path merely
     * containing "pls" counts, while ".M3U" in capitals does not.
     */
    public static boolean isPlaylist(String url) {
        return (url.contains("m3u") || url.contains("pls"));
    }

    /**
     * The first URL listed in the playlist at url, or url itself when it is no playlist or the
     * playlist can't be read.
     */
    public static String resolvePlaylist(Context context, String url) {
        if (isPlaylist(url)) {
            try {
                return downloadPlaylist(context, url);
            } catch (IOException e) {
                // The error is only printed, and control falls through so the caller gets the
                // original URL back.
                e.printStackTrace();
            }
        }
        return url;
    }

    // Download the playlist given by the url, and return the first url listed in the playlist
    public static String downloadPlaylist(Context context, String url) throws
            IOException {
        URL playlistURL;
        playlistURL = new URL(url);
        URLConnection cn = playlistURL.openConnection();
        cn.connect();
        InputStream stream = cn.getInputStream();

        // The file name is fixed, so each download overwrites the previous playlist in the cache
        // directory.
        File downloadingMediaFile = new File(context.getCacheDir(), "playlist_data");
        FileOutputStream out = new FileOutputStream(downloadingMediaFile);
        byte buf[] = new byte[16384];
        // Copies in 16 KB chunks until read reports end of stream with -1 (or returns 0).
        do {
            int numread = stream.read(buf);
            if (numread <= 0)
                break;
            out.write(buf, 0, numread);
        } while (true);

        stream.close();
        out.close();

        PlaylistParser parser = null;

        // m3u is tested first, so a URL containing both markers is parsed as M3U, in the same
        // order isPlaylist tests them.
        if (url.contains("m3u")) {
            parser = new M3uParser(downloadingMediaFile);
        } else if (url.contains("pls")) {
            parser = new PlsParser(downloadingMediaFile);
        }

        // Only the first listed URL is returned; any further entries in the playlist are ignored.
        return parser.getUrls().get(0);
    }


    //The data from the HTTP request is parsed and loaded into variables to store the station configuration.
    public static Station loadStationJSON(String jsonresponse) throws JSONException {
        Log.i(TAG, "About to parse " + jsonresponse);

        // Reset to true at the start of every load.
        isFirstDivider = true;

        JSONObject jsonObject;
        try {
            // Text that is not a JSON object makes this method return null instead of throwing,
            // but a JSONException raised later while reading required keys still propagates to the
            // caller.
            jsonObject = new JSONObject(jsonresponse);
        } catch (JSONException e) {
            Log.i(TAG, "Failed to parse json! " + e.getMessage());
            return null;
        }

        // The body runs once per top-level key, yet each pass reads the same "station" object, so
        // extra keys only repeat the same assignments; an empty object {} skips the loop and
        // returns curStation unchanged.
        for (int i = 0; i < jsonObject.length(); i++) {

            JSONObject station = jsonObject.optJSONObject("station");

            curStation.setName(station.optString("name"));
            // The id is read as text and then parsed, so both "id": 42 and "id": "42" give 42,
            // while a missing id gives "" and Integer.parseInt throws NumberFormatException.
            curStation.setId(Integer.parseInt(station.optString("id")));

            // The presence of the pre-roll key alone turns pre-roll on.
            if (station.has("pre-roll")) {
                curStation.setPrerollEnabled(true);
                curStation.setPreroll(station.optJSONObject("pre-roll"));
            } else {
                curStation.setPrerollEnabled(false);
            }


            // bottom-ad must be present with an enabled flag; when it is false the ad URL from an
            // earlier load is left as it was.
            if (station.optJSONObject("bottom-ad").getBoolean("enabled")) {
                curStation.setAdsEnabled(true);
                curStation.setAdUrl(station.optJSONObject("bottom-ad").optString("url"));
            } else {
                curStation.setAdsEnabled(false);
            }

            // The progress colour changes only when od-bar holds a non-empty progress value;
            // otherwise the previous colour stays.
            if (station.has("od-bar")) {
                if (!station.optJSONObject("od-bar").optString("progress").isEmpty()) {
                    curStation.setProgressBarColor(station.optJSONObject("od-bar").optString("progress"));
                }
            }


            // A custom-ads value that is not a boolean falls back to false.
            if (station.has("custom-ads")) {
                curStation.setCustomAdsEnabled(station.optBoolean("custom-ads", false));
            }

            if (station.has("custom-ads-properties")) {
                curStation.setCustomAdsProperties(station.optJSONObject("custom-ads-properties"));
            }


            // With the google-analytics key present, the client and development pairs are each set
            // only when the id is non-empty and the dispatch period is non-zero, and otherwise
            // keep their old values; without the key, all four are cleared to "" and 0.
            if (station.has("google-analytics")) {

                Log.i("Analytics", "Analytics, found preroll object");

                if (station.optJSONObject("google-analytics").has("client")) {

                    Log.i("Analytics", "Analytics, found client object");

                    // getInt throws JSONException when dispatch-period is missing, which aborts
                    // the whole load before the check below is reached.
                    Log.i("Analytics", "Analytics, Dispatch Period: " + station.optJSONObject("google-analytics").optJSONObject("client").getInt("dispatch-period") + ". Tracking ID: " + station.optJSONObject("google-analytics").optJSONObject("client").optString("id"));
                    if (!station.optJSONObject("google-analytics").optJSONObject("client").optString("id").isEmpty() && station.optJSONObject("google-analytics").optJSONObject("client").getInt("dispatch-period") != 0) {
                        curStation.setStationGATracking(station.optJSONObject("google-analytics").optJSONObject("client").optString("id"));
                        curStation.setGaClientDispatchPeriod(station.optJSONObject("google-analytics").optJSONObject("client").getInt("dispatch-period"));
                    }
                }
                if (station.optJSONObject("google-analytics").has("development")) {

                    Log.i("Analytics", "Analytics, found development object");
                    Log.i("Analytics", "Analytics, Dispatch Period: " + station.optJSONObject("google-analytics").optJSONObject("development").getInt("dispatch-period") + ". Tracking ID: " + station.optJSONObject("google-analytics").optJSONObject("development").optString("id"));
                    if (!station.optJSONObject("google-analytics").optJSONObject("development").optString("id").isEmpty() && station.optJSONObject("google-analytics").optJSONObject("development").getInt("dispatch-period") != 0) {
                        curStation.setDebugGATracking(station.optJSONObject("google-analytics").optJSONObject("development").optString("id"));
                        curStation.setGaDevelopmentDispatchPeriod(station.optJSONObject("google-analytics").optJSONObject("development").getInt("dispatch-period"));
                    }
                }
            } else {
                curStation.setStationGATracking("");
                curStation.setGaClientDispatchPeriod(0);
                curStation.setDebugGATracking("");
                curStation.setGaDevelopmentDispatchPeriod(0);
            }

            curStation.setDescription(station.optString("description"));

            if (station.has("top-bar")) {
                curStation.setRadioAccentColour(station.getJSONObject("top-bar").optString("background"));
                curStation.setNavTitleColour(station.getJSONObject("top-bar").optString("text"));
            }

            // nav is required; getJSONObject throws when it is missing, leaving curStation partly
            // updated by the steps above.
            if (station.getJSONObject("nav").optString("selected-background").length() > 0) {
                curStation.setNavSelectedColour(station.getJSONObject("nav").optString("selected-background"));
            }

            if (station.has("station-select-url")) {
                curStation.setStationPromptEnabled(true);
                curStation.setStationPromptUrl(station.optString("station-select-url"));
            } else {
                curStation.setStationPromptEnabled(false);
            }


            // Logos are sorted by class: every "top" logo is kept in order, the last "lockscreen"
            // logo sets the lock-screen image, and other classes are dropped. For example, classes
            // [top, lockscreen, top] give two top logos.
            JSONArray logos = station.optJSONArray("logos");
            JSONArray topLogos = new JSONArray();

            for (int logoNum = 0; logoNum < logos.length(); logoNum++) {
                if (logos.getJSONObject(logoNum).getString("class").equals("top")) {
                    topLogos.put(logos.getJSONObject(logoNum));
                } else if (logos.getJSONObject(logoNum).getString("class").equals("lockscreen")) {
                    curStation.setLockScreenImage(logos.getJSONObject(logoNum).getString("url"));
                }
            }
            curStation.setLogoArray(topLogos);

            // A missing remember-station key reads as false.
            curStation.setStationRemembered(station.optBoolean("remember-station"));


            // stream is required; every entry is stored, but only the first becomes the active
            // stream URL.
            JSONArray streams = station.getJSONArray("stream");

            curStation.setStreams(streams);

            int numberOfStreams = station.getJSONArray("stream").length();

            for (int streamNum = 0; streamNum < numberOfStreams; streamNum++) {

                Log.i(TAG, "stream number " + (streamNum + 1)  + " is: " + streams.getJSONObject(streamNum).optString("url"));
            }

            // An empty stream array makes getJSONObject(0) throw JSONException.
            curStation.setStreamURL(streams.getJSONObject(0).optString("url"));

            // Navigation menu
            JSONObject menu = station.getJSONObject("nav");
            curStation.setNavColour(menu.optString("background"));

            //Read all the items within the Nav category.
            JSONArray navitems = menu.getJSONArray("groups");
            // The homepage is taken from the first item of the first group, so groups and its
            // first items array must be non-empty.
            curStation.setNavigation(navitems);

            //Read the default viewed page.
            curStation.setHomepageURL(navitems.getJSONObject(0).getJSONArray("items").getJSONObject(0).optString("url"));
        }

        // Returns the shared instance rather than a copy.
        return curStation;

    }
}
