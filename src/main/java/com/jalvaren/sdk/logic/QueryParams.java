/*
 * Builds the single key=value pieces of an ad request query string, reading device, network,
 * screen and location values through NetworkUtils. Each builder returns one piece. The optional
 * builders return null when their value is missing, and geoParams returns null entries. Free-text
 * values are URL-encoded as UTF-8 before they are added. joinParams concatenates pieces with
 * ampersands, and signParam hashes a parameter string with an app key using SHA-256 and returns
 * the hex digest as a sign piece.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.jalvaren.sdk.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QueryParams {

    /**
     * The site id is added as given, without URL-encoding.
     */
    public static String siteIdParam(String siteId){
        StringBuilder sb = new StringBuilder();
        sb.append("siteid").append("=").append(siteId);
        return sb.toString();
    }

    public static String expiresParam(){
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormatTime = new SimpleDateFormat("HHmmss");

        // 获取GMT日期日历实例
        Calendar calendar = Calendar.getInstance();
        // The zone and daylight offsets together give local time minus UTC in milliseconds.
        // Subtracting them makes the formatters, which use the default time zone, print UTC
        // digits.
        int gmtoffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -gmtoffset);
        // Example: at UTC+2 with no daylight saving the offset is 7,200,000 ms, so 14:30:00 local
        // becomes 12:30:00. Five days are then added, and the time is printed as yyyyMMddTHHmmssZ.
        calendar.add(Calendar.DATE, 5); //expires after 5 days

        Date expiry = calendar.getTime();
        StringBuilder sb = new StringBuilder();
        sb.append("expires").append("=").append(dateFormatDay.format(expiry)).append("T").append(dateFormatTime.format(expiry)).append("Z");
        return sb.toString();
    }

    public static String slotIdParam(int slotId){
        StringBuilder sb = new StringBuilder();
        sb.append("slotid").append("=").append(String.valueOf(slotId));
        return sb.toString();
    }

    public static String countParam(int count){
        StringBuilder sb = new StringBuilder();
        sb.append("count").append("=");

        // Counts below one are raised to one, so 0 or -3 both produce "count=1".
        if(count < 1){
            sb.append("1");
        }else{
            sb.append(String.valueOf(count));
        }
        return sb.toString();
    }

    public static String osNameParam(){
        StringBuilder sb = new StringBuilder();
        sb.append("device.os.name").append("=").append("android");
        return sb.toString();
    }

    public static String osVersionParam(){
        StringBuilder sb = new StringBuilder();
        sb.append("device.os.version").append("=").append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    public static String androidIdParam(Context ctx){
        String result = null;

        String androidId = NetworkUtils.getAndroidId(ctx);
        try {
            result = URLEncoder.encode(androidId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Returns null, so the piece is left out, when encoding failed or the id encodes to
        // nothing.
        if(result == null || "".equals(result)){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("device.android.id").append("=").append(result);
        return sb.toString();
    }

    public static String imeiParam(Context ctx){
        String imei = NetworkUtils.getImei(ctx);

        if(imei == null || "".equals(imei)) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("device.android.imei").append("=").append(imei);

        return sb.toString();
    }

    public static String gaidParam(Context ctx){
        String gaid = NetworkUtils.getGaid(ctx);

        if(gaid == null || "".equals(gaid)) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("device.android.gaid").append("=").append(gaid);

        return sb.toString();
    }

    public static String userAgentParam(Context ctx){
        String result = null;

        String ua = NetworkUtils.getUserAgent(ctx);
        try {
            result = URLEncoder.encode(ua, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Same rule as for the android id: a failed or empty encoding gives null instead of an
        // empty value.
        if(result == null || "".equals(result)){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("device.ua").append("=").append(result);
        return sb.toString();
    }

    public static String localeParam(){
        String locale = NetworkUtils.getLocale();

        if(locale == null || "".equals(locale)) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("device.locale").append("=").append(locale);
        return sb.toString();
    }

    public static String connectionTypeParam(Context ctx){
        String ctype = NetworkUtils.getConnectionType(ctx);

        if(ctype == null || "".equals(ctype)) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("device.ctype").append("=").append(ctype);
        return sb.toString();
    }

    public static String[] geoParams(Context ctx){
        String[] geoParam = new String[2];//0:lat, 1:lon
        geoParam[0] = null;
        geoParam[1] = null;

        // -1000 marks an unknown position. It stays when the location array is null or shorter
        // than two values.
        float lat = -1000f;
        float lon = -1000f;

        float[] geo = NetworkUtils.getLocation(ctx);

        if(geo != null && geo.length >= 2){
            lat = geo[0];
            lon = geo[1];
        }

        // Both coordinates must be above -360 or both entries stay null. For example, {31.2,
        // 121.5} gives "device.geo.lat=31.2" and "device.geo.lng=121.5", while the default -1000
        // values give no geo pieces.
        if(lat > -360 && lon > -360){
            geoParam[0] = "device.geo.lat=" + lat;
            geoParam[1] = "device.geo.lng=" + lon;
        }

        return geoParam;
    }

    public static String signParam(String urlparam, String appkey){
        StringBuffer result = new StringBuffer("sign=");

        StringBuffer text = new StringBuffer(urlparam);
        // The key is joined after a newline only when it is non-empty. With no key, the digest
        // covers the parameter string alone.
        if(!TextUtils.isEmpty(appkey)){
            text.append("\n").append(appkey);
        }

        // A SHA-256 digest is 32 bytes, so the sign value is 64 lowercase hex characters. If the
        // digest can't be made, sha256Hex returns null and the piece reads "sign=null".
        result.append(sha256Hex(text.toString()));

        return result.toString();
    }

    private static String sha256Hex(String text){
        // The text is turned to bytes in the platform default charset, so the signing side must
        // use the same bytes.
        byte[] bytes = text.getBytes();

        MessageDigest md = null;
        String value = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            value = toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
        }

        return value;
    }

    private static String toHex(byte[] bs){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bs.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1 becomes
            // 255, which prints as "ff".
            String hex = Integer.toHexString(bs[i] & 0xFF);

            // Single-digit values are padded so every byte takes two characters. Byte 10 gives
            // "a", which is written as "0a".
            if (hex.length() == 1) {
                sb.append("0");
            }

            sb.append(hex);
        }

        return sb.toString();
    }

    public static String geoTimeParam(){
        long time = System.currentTimeMillis();
        // The time is milliseconds since the Unix epoch, taken when the piece is built.
        return "device.geo.time=" + String.valueOf(time);
    }

    public static String modelParam(){
        return "device.model=" + encode(Build.MODEL);
    }

    public static String manufacturerParam(){
        return "device.manufacturer=" + encode(Build.MANUFACTURER);
    }

    public static String rootedParam(){
        return "device.rooted=" + NetworkUtils.isRooted();
    }

    public static String wifiSsidParam(Context ctx){
        String ssid = NetworkUtils.getWifiSsid(ctx);
        return "device.wifi.ssid=" + encode(ssid);
    }

    public static String operatorParam(Context ctx){
        String operator = NetworkUtils.getOperatorName(ctx);
        return "device.mobile_network.operator=" + encode(operator);
    }

    public static String mccParam(Context ctx){
        String[] mccmnc = NetworkUtils.getMccMnc(ctx);
        // Index 0 of the pair is the MCC and index 1 is the MNC; each builder fetches the pair
        // again.
        return "device.mobile_network.mcc=" + mccmnc[0];
    }

    public static String mncParam(Context ctx){
        String[] mccmnc = NetworkUtils.getMccMnc(ctx);
        return "device.mobile_network.mnc=" + mccmnc[1];
    }

    public static String phoneTypeParam(Context ctx){
        int phonetype = NetworkUtils.getPhoneType(ctx);
        return "device.mobile_network.ptype=" + phonetype;
    }

    public static String cidParam(Context ctx){
        int cid = NetworkUtils.getCellId(ctx);
        return "device.mobile_network.cid=" + cid;
    }

    public static String lacParam(Context ctx){
        int lac = NetworkUtils.getLocationAreaCode(ctx);
        return "device.mobile_network.lac=" + lac;
    }

    public static String sidParam(Context ctx){
        int sid = NetworkUtils.getSystemId(ctx);
        return "device.mobile_network.sid=" + sid;
    }

    public static String bidParam(Context ctx){
        int bid = NetworkUtils.getBaseStationId(ctx);
        return "device.mobile_network.bid=" + bid;
    }

    public static String nidParam(Context ctx){
        int nid = NetworkUtils.getNetworkId(ctx);
        return "device.mobile_network.nid=" + nid;
    }

    public static String screenWidthParam(Context ctx){
        int[] wh = NetworkUtils.getScreenSize(ctx);
        // Index 0 of the size array is the width and index 1 is the height, read separately by
        // each screen builder.
        return "device.screen.width=" + wh[0];
    }

    public static String screenHeightParam(Context ctx){
        int[] wh = NetworkUtils.getScreenSize(ctx);
        return "device.screen.height=" + wh[1];
    }

    public static String screenPpiParam(Context ctx){
        int ppi = NetworkUtils.getScreenPpi(ctx);
        return "device.screen.ppi=" + ppi;
    }

    public static String screenOrientationParam(Context ctx){
        int orientation = NetworkUtils.getScreenOrientation(ctx);
        return "device.screen.orientation=" + orientation;
    }

    // URL-encodes a free-text value as UTF-8, like the android id and user agent. A null value
    // is sent as "null".
    private static String encode(String value){
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(value);
        }
    }

    public static String joinParams(String... params){
        StringBuffer paramBuffer;
        String result = "";
        // A null or empty argument list gives an empty string.
        if (params != null && params.length >= 1) {
            paramBuffer = new StringBuffer();

            // A leading ampersand is kept and only the trailing one is cut. For example, ("a=1",
            // "b=2") builds "&a=1&b=2&" and returns "&a=1&b=2". A null element, as the optional
            // builders return, is appended as the text "null".
            paramBuffer.append("&");
            for (int i = 0; i < params.length; i++) {
                paramBuffer.append(params[i]).append("&");
            }
            result = paramBuffer.toString();
            if (result.endsWith("&")) {
                result = result.substring(0, result.lastIndexOf("&"));
            }
        }

        return result;
    }

}
