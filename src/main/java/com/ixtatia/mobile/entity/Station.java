/*
 * Holds one station's configuration: display and contact strings, colours, analytics ids, dispatch
 * periods and on/off flags. It also keeps JSON arrays and objects for navigation, logos, streams,
 * preroll and custom ads, plus a logo bitmap. Disabling ads, preroll or the station prompt also
 * clears the matching URL or preroll data. So those flag setters must run before the URL or data
 * setters if both values are meant to hold. Two colour getters supply a default when the colour is
 * unset.
 */
package com.ixtatia.mobile.entity;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Station{
    /**
     * Every string field starts empty and each int starts at 0, so an unset getter returns "" or 0
     * rather than null.
     */
    private int id;
    private int gaClientDispatchPeriod = 0;
    private int gaDevelopmentDispatchPeriod = 0;
    private String name = "";
    private String logo = "";
    private String adUrl = "";
    private String email = "";
    private String navColour = "";
    private String navTitleColour = "";
    private String progressBarColor = "";
    private String streamURL = "";
    private String smsNumber = "";
    private String smsKeyword = "";
    private String homepageURL = "";
    private String phoneNumber = "";
    private String description = "";
    private String stationPromptUrl = "";
    private String radioAccentColour = "";
    private String navSelectedColour = "";
    private String stationGATracking = "";
    private String debugGATracking = "";
    private String lockScreenImage = "";

    /**
     * The boxed flags stay null until their setters run, so their getters return null. The one
     * exception is customAdsEnabled, which starts false. The JSON fields and the bitmap are also
     * null until set.
     */
    private Boolean adsEnabled;
    private Boolean preRollEnabled;
    private Boolean rememberStation;
    private Boolean showStationsPrompt;
    private Boolean customAdsEnabled = false;
    private JSONArray logos;
    private JSONArray navigation;
    private JSONArray streams;
    private JSONObject preroll;
    private JSONObject customAdsProperties;

    private Bitmap stationLogo;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public Boolean isStationRemembered(){return this.rememberStation;}

    public void setStationRemembered(Boolean stationRemember){
        this.rememberStation = stationRemember;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){this.description = description;}

    public String getLogo(){
        return logo;
    }

    public void setLogo(String logo){
        this.logo = logo;
    }

    public Boolean isPrerollEnabled() {
        return preRollEnabled;
    }

    /**
     * The negation unboxes the flag, so passing null throws NullPointerException. Disabling
     * replaces preroll with an empty JSONObject; a later setPreroll puts data back while the flag
     * stays false.
     */
    public void setPrerollEnabled(Boolean enablePreroll){
        this.preRollEnabled = enablePreroll;
        if(!enablePreroll){
            preroll = new JSONObject();
        }
    }

    public Boolean adsEnabled(){
        return adsEnabled;
    }

    /**
     * Disabling clears adUrl. For example, setAdUrl followed by setAdsEnabled(false) leaves "",
     * while the reverse order keeps the URL. A null argument is unboxed and throws.
     */
    public void setAdsEnabled(Boolean enableAds){
        this.adsEnabled = enableAds;
        if(!enableAds){
            adUrl = "";
        }
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl){
        this.adUrl = adUrl;
    }

    /**
     * A null or empty accent colour reads as "#000000"; any other value is returned unchecked.
     */
    public String getRadioAccentColour() {
        return (radioAccentColour == null || radioAccentColour.equals("")) ? "#000000" : radioAccentColour;

    }

    public void setRadioAccentColour(String radioColour){
        this.radioAccentColour = radioColour;
    }

    public String getNavSelectedColour() {
        return navSelectedColour;
    }

    public void setNavSelectedColour(String navSelectedColour){
        this.navSelectedColour = navSelectedColour;
    }

    /**
     * A null or empty nav colour reads as "#303030".
     */
    public String getNavColour() {
        return (navColour == null || navColour.equals("")) ? "#303030" : navColour;
    }

    public void setNavColour(String navcolour){
        this.navColour = navcolour;
    }


    public String getNavTitleColour() {
        return navTitleColour;
    }

    public void setNavTitleColour(String navTitleColour){
        this.navTitleColour = navTitleColour;
    }


    public String getProgressBarColor() {
        return progressBarColor;
    }

    public void setProgressBarColor(String progressBarColor) {
        this.progressBarColor = progressBarColor;
    }

    public Boolean isStationPromptEnabled() {
        return showStationsPrompt;
    }

    /**
     * Same rule as setAdsEnabled: disabling empties stationPromptUrl, and a null argument throws
     * when unboxed.
     */
    public void setStationPromptEnabled(Boolean enableStationPrompt){
        this.showStationsPrompt = enableStationPrompt;
        if(!enableStationPrompt){
            stationPromptUrl = "";
        }
    }

    public String getStationPromptUrl() {
        return stationPromptUrl;
    }

    public void setStationPromptUrl(String promptUrl){
        this.stationPromptUrl = promptUrl;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL){
        this.streamURL = streamURL;
    }

    public String getHomepageURL() {
        return homepageURL;
    }

    public void setHomepageURL(String homepageURL){
        this.homepageURL = homepageURL;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return email;
    }

    public void setEmailAddress(String emailaddress){
        this.email = emailaddress;
    }

    public String getSMSNumber() {
        return smsNumber;
    }

    public void setSMSNumber(String smsNumber){
        this.smsNumber = smsNumber;
    }

    public String getSMSKeyword() {
        return smsKeyword;
    }

    public void setSMSKeyword(String keyword){this.smsKeyword = keyword;}

    /**
     * Returns the stored array itself, so changes made through it show up in this station; the
     * same holds for the other JSON getters.
     */
    public JSONArray getNavigation() {
        return navigation;
    }

    public void setNavigation(JSONArray navigation){this.navigation = navigation;}

    public JSONArray getLogoArray() {
        return logos;
    }

    public void setLogoArray(JSONArray logos){this.logos = logos;}

    public JSONArray getStreams() {
        return streams;
    }

    public void setStreams(JSONArray streams){this.streams = streams;}

    public Bitmap getLogoBitmap() {
        return stationLogo;
    }

    public void setLogoBitmap(Bitmap logoBitmap){this.stationLogo = logoBitmap;}

    public String getStationGATracking() {
        return stationGATracking;
    }

    public void setStationGATracking(String stationGATracking){this.stationGATracking = stationGATracking;}

    public String getDebugGATracking() {
        return debugGATracking;
    }

    public void setDebugGATracking(String debugGATracking){this.debugGATracking = debugGATracking;}

    public JSONObject getPreroll() {
        return preroll;
    }

    public void setPreroll(JSONObject preroll){this.preroll = preroll;}

    public int getGaClientDispatchPeriod() {
        return gaClientDispatchPeriod;
    }

    public void setGaClientDispatchPeriod(int gaClientDispatchPeriod){this.gaClientDispatchPeriod = gaClientDispatchPeriod;}

    public int getGaDevelopmentDispatchPeriod() {
        return gaDevelopmentDispatchPeriod;
    }

    public void setGaDevelopmentDispatchPeriod(int gaDevelopmentDispatchPeriod){this.gaDevelopmentDispatchPeriod = gaDevelopmentDispatchPeriod;}

    public String getLockScreenImage() {
        return lockScreenImage;
    }

    public void setLockScreenImage(String lockScreenImage){this.lockScreenImage = lockScreenImage;}

    public Boolean getCustomAdsEnabled() {return customAdsEnabled;}
    public JSONObject getCustomAdsProperties() {
        return customAdsProperties;
    }
    public void setCustomAdsProperties(JSONObject customAdsProperties) {
        this.customAdsProperties = customAdsProperties;
    }
    /**
     * Unlike the other enable setters, this one leaves customAdsProperties as it is when
     * disabling.
     */
    public void setCustomAdsEnabled(Boolean customAdsEnabled){this.customAdsEnabled = customAdsEnabled;}
}
