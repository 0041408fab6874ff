/*
 * Static helpers for a radio app. They pick a stream URL by bitrate and a logo URL by screen scale
 * from JSON arrays, read and set music volume and ringer state through AudioManager, and read
 * battery level and status from the sticky battery broadcast. downloadRemoteImage and
 * saveToStorage form one path: Glide loads a URL into a bitmap, which is compressed into the app's
 * private files directory and returned as a file URI. The class keeps no state, and each method
 * works only from its arguments and the given Context.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationHelper {

    //Get the highest bitrate stream on a fast connection, otherwise the lowest bitrate stream
    public static String getBestStream(JSONArray streamArray, Boolean fastConnection) throws JSONException {

        // Starts at the largest int so any real bitrate replaces it; on an empty array both URLs
        // stay null and null is returned.
        int worstBitRate = Integer.MAX_VALUE;
        String worstStream = null;

        int bestBitRate = 0;
        String bestStream = null;

        for (int i = 0; i < streamArray.length(); i++) {

            // Strict comparisons keep the first of several equal bitrates. Example: bitrates 64,
            // 128 and 32 give worst 32 and best 128; an entry with bitrate 0 or below can never
            // become best.
            if (streamArray.getJSONObject(i).getInt("bitrate") < worstBitRate) {
                worstBitRate = streamArray.getJSONObject(i).getInt("bitrate");
                worstStream = streamArray.getJSONObject(i).getString("url");
            }

            if (streamArray.getJSONObject(i).getInt("bitrate") > bestBitRate) {
                bestBitRate = streamArray.getJSONObject(i).getInt("bitrate");
                bestStream = streamArray.getJSONObject(i).getString("url");
            }
        }

        // fastConnection must not be null, because it is unboxed here.
        return fastConnection ? bestStream : worstStream;

    }

    //Get offset for the menu: 20% of the width on smaller screens, otherwise the width minus 500 pixels
    public static int getMenuOffset(int screenwidth){
        int offset = 0;

        // Example: 1000 gives round(200.0) = 200, 1200 gives 240, and 1600 gives 1100.
        if(screenwidth<=1200){
            offset = (int) Math.round(screenwidth*0.2);
        } else {
            offset = screenwidth - 500;
        }

        return offset;
    }

    public static JSONObject getMediaVolume(Context context) {
        JSONObject volume = new JSONObject();
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // value and max are raw stream volume indexes, not percentages; value / max gives the
            // fraction setMediaVolume accepts.
            volume.put("value", mgr.getStreamVolume(AudioManager.STREAM_MUSIC));
            volume.put("max", mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } catch (JSONException e) {
            volume.optString("error", e.getMessage());
            e.printStackTrace();
        }
        return volume;
    }

    /**
     * Blocks the calling thread until Glide delivers a bitmap sized for 500x500. The result is
     * stored as a JPEG under fileName, and the file URI is returned. A failed or interrupted load
     * throws IOException.
     */
    public static String downloadRemoteImage(Context ctx, String imageUrl, String fileName) throws IOException {
        Log.i("StationHelper", "Downloading remote image: " + imageUrl);

        // into(500, 500) returns a future instead of loading into a view, which is what lets this
        // method wait for the bitmap.
        FutureTarget<Bitmap> futureBitmap = Glide.with(ctx).load(imageUrl).asBitmap().into(500,500);

        Bitmap bitmap = null;
        // Both failure kinds are wrapped, so callers handle a single IOException.
        try {
            bitmap = futureBitmap.get();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
        return saveToStorage(ctx, bitmap, fileName, Bitmap.CompressFormat.JPEG);
    }

    public static void setMediaVolume(Context context, double value) {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //Volume comes in as a value between 0.0 and 1.0
        double maxVolInPercent = 1.0;
        // Example: value 0.5 with a maximum of 15 gives round(7.5) = 8. Dividing by
        // maxVolInPercent changes nothing while it is 1.0, and values outside 0.0 to 1.0 are not
        // clamped here.
        int setVolume = (int) Math.round(value / maxVolInPercent * volumeMax);
        mgr.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static float getBatteryLevel(Context context) {
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // If either extra is missing, 50 is returned as a neutral level.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }
        // Example: level 45 on scale 100 gives 45.0, so the result is a percentage.
        return ((float) level / (float) scale) * 100.0f;
    }

    public static Boolean isDeviceSilent(Context context) {
        Boolean retval = false;
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate and silent both count as silent; normal mode, or a mode that matches no case,
        // gives false.
        switch (mgr.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    retval = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    retval = false;
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    retval = true;
                    break;
                default:
                    break;
            }
        return retval;
    }

    public static String getBatteryState(Context context) {
        // Any status not listed below, including -1 when the extra is absent, stays "unknown".
        String retval = "unknown";
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                retval = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                retval = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                retval = "full";
                break;
            // Not charging is reported the same as discharging, so callers only ever see four
            // strings.
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                retval = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                retval = "unknown";
                break;
        }
        return retval;
    }

    //Given a screen scale this method determines which image is most appropriate
    //Each entry of radiologo holds a "scale" string such as 2.0, 3.0 or 4.0 and a "url"
    public static String getSuitableImageUrl(float screenscale, JSONArray radiologo) throws JSONException {

        // Stays -1 when the array is empty.
        int nearest_index = -1;
        float bestDistanceFoundYet = Float.MAX_VALUE;

        for (int i = 0; i < radiologo.length(); i++) {

            //If we find the exact image url, return it immediately.
            if(Float.parseFloat(radiologo.getJSONObject(i).getString("scale")) == screenscale){
                return radiologo.getJSONObject(i).getString("url");
            }

            //If we didn't find the exact image uri keep track of the closest
            float currentJSONScale = Float.parseFloat(radiologo.getJSONObject(i).getString("scale"));
            float distance = Math.abs(screenscale - currentJSONScale);
            // Strict < keeps the earlier entry on ties. Example: screen scale 2.5 with entries 2.0
            // then 3.0 gives distances 0.5 and 0.5, so the 2.0 URL is returned.
            if (distance < bestDistanceFoundYet) {
                bestDistanceFoundYet = distance;
                nearest_index = i;
            }
        }

        //If we didn't find the exact scale, return the closest option
        return radiologo.getJSONObject(nearest_index).getString("url");

    }


    public static String saveToStorage(Context context, Bitmap bitmap, String filename, Bitmap.CompressFormat format) throws IOException {
        // MODE_PRIVATE writes into the app's private files directory and replaces any file with
        // the same name.
        FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        bitmap.compress(format, 100, bos);
        // Flushing and closing before the URI is built makes sure the bytes are in the file before
        // anyone reads it through that URI.
        bos.flush();
        bos.close();
        // getFilesDir is the directory openFileOutput wrote to, so the URI points at the file just
        // written.
        File file = new File(context.getFilesDir()+"/"+filename);
        Uri uri = Uri.fromFile(file);
        return uri.toString();
    }

    public static Drawable tintDrawable(Drawable inputDrawable, String colour) {
        // A null drawable is returned as null, and the colour is never parsed.
        if(inputDrawable!=null) {
            int primaryColorInt = Color.parseColor(colour);
            // SRC_ATOP paints the colour over the drawable's opaque pixels and keeps its alpha, so
            // the shape stays and only its colour changes. The filter is set on the passed
            // drawable itself, and that same object is returned.
            PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;

            inputDrawable.setColorFilter(primaryColorInt, mMode);
        }
        return inputDrawable;
    }

    public static Bitmap drawableToBitmap (Drawable drawable) {

        Bitmap bitmap;

        // A BitmapDrawable already holds a bitmap, which is returned as it is rather than redrawn.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables are rendered at their intrinsic size, which must be positive because
            // createBitmap rejects zero or negative dimensions.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas before draw, otherwise the drawable draws into whatever
            // bounds it had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    //Detects if a colour is light or not
    public static Boolean isColourLightEnough(String colour){
        int colorInt = Color.parseColor(colour);
        int redValue = Color.red(colorInt);
        int blueValue = Color.blue(colorInt);
        int greenValue = Color.green(colorInt);
        // Weighted sum of 0–255 channels, so luminance runs from 0 to 255 with green counting
        // most. Example: #808080 gives 128 and is light, pure blue gives about 18.4 and is not,
        // and pure green gives about 182.4 and is.
        double luminance = (0.2126*redValue + 0.7152*greenValue + 0.0722*blueValue);

        Log.i("Luminance", "Luminance of " + colour + " is " + luminance);

        // The comparison is strict, so exactly 60 counts as not light.
        return luminance > 60 ? true : false;
    }

}
