/*
 * Keeps a local JSON file of redirect records and uploads it to a collection endpoint at most once
 * a day. addRedirect reads the file, adds one record to its "redirect" array and rewrites the
 * whole file through appendData and writeToFile. uploadOffers sends the file's text in a PUT
 * request once the interval stored in shared preferences has passed. Its success callback stores
 * the new time and deletes the file only if the file still matches what was sent. The directory is
 * a static field set when the singleton is first built, so getInstance must run before the static
 * methods touch the file.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request.Method;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.StorageConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferCache {

    /**
     * Used for shared preferences and for sending requests; the singleton keeps the context of its
     * first caller for as long as it lives.
     */
    private Context context;
    /**
     * Shared by the static file methods and the instance upload path; it stays null until the
     * constructor first runs.
     */
    private static String cacheDir;

    private static OfferCache instance = null;

    private OfferCache(Context ctx){
        this.context = ctx;

        cacheDir = StorageConfig.StoragePaths.getOfferDir();
    }

    /**
     * Builds the instance on the first call only; a context passed on any later call is ignored.
     */
    public static OfferCache getInstance(Context ctx){
        if(instance == null){
            instance = new OfferCache(ctx);
        }

        return instance;
    }

    /**
     * Builds {"redirect":[...]} from the entries already in the file plus the new one. It then
     * passes the result to appendData, which writes it to the file.
     */
    public static void addRedirect(JSONObject redirect){
        JSONObject itemObj = new JSONObject();
        JSONArray redirects = new JSONArray();

        try {
            JSONObject offerCache = readJsonFile(cacheDir, "offer.c");
            // A missing or unreadable file makes readJsonFile return null, so a new array holding
            // only this record is written and replaces whatever was on disk.
            if(offerCache != null && offerCache.has("redirect")){
                redirects = offerCache.getJSONArray("redirect");
                redirects.put(redirect);
                itemObj.put("redirect", redirects);
            }else{
                redirects.put(redirect);
                itemObj.put("redirect", redirects);
            }
            String cacheData = itemObj.toString();
            appendData(cacheData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Writes the cache file, creating it on the first redirect
    public static void appendData(String data){
        writeToFile(data);
    }

    protected static JSONObject readJsonFile(String dir, String filename) {
        File f = new File(dir, filename);
        if (!f.exists()) {
            return null;
        }

        FileInputStream input = null;
        byte[] buffer;
        try {
            input = new FileInputStream(f);
            // The buffer is sized from available() and filled by one read call, and the bytes are
            // decoded with the platform default charset.
            int length = input.available();
            buffer = new byte[length];
            input.read(buffer);
            String text = new String(buffer);
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public void uploadOffers(){
        // 24 * 3600 * 1000 is 86,400,000 ms, one day. The first check only stores the current
        // time, so the first upload comes at least a day later. A failed upload leaves the stored
        // time as it is, so every later call retries until one succeeds.
        if(isIntervalElapsed(context, "offerupload", "uploadlasttime", 24 * 3600 * 1000)){
            Request offers_request = new Request();
            ArrayList<String> offers = new ArrayList<>();
            
            JSONObject offerCache = readJsonFile(cacheDir, "offer.c");
            // With nothing cached no request is made and the stored time stays unchanged, so the
            // next call checks again.
            if(offerCache == null){
                return;
            }
            LogPrinter.i("OfferQuality", "Offer quality upload, data:" + offerCache.toString());
            // The whole file text is the single data element; onSuccess compares the file against
            // this same string.
            offers.add(offerCache.toString());
            offers_request.method = Method.PUT;
            offers_request.url = "https://collect.adsdk.example/sdk/ad/redirect";
            offers_request.data = offers;
            offers_request.listener = uploadCallback;

            offers_request.header = new HashMap<>();
            offers_request.header.put("Content-Type", "application/json");
            offers_request.header.put("Accept", "application/json");
            offers_request.header.put("Charset", "UTF-8");

            HttpRequestHelper.getInstance().send(context, offers_request);
        }
    }

    private HttpRequestHelper.RequestCallback uploadCallback = new HttpRequestHelper.RequestCallback() {
        @Override
        public void onSuccess(Request request, Response response) {
            // Storing the success time restarts the one-day interval; commit writes it
            // synchronously.
            SharedPreferences.Editor editor = context.getSharedPreferences("offerupload", Context.MODE_PRIVATE).edit();
            editor.putLong("uploadlasttime", System.currentTimeMillis());
            editor.commit();

            File offerFile = new File(cacheDir, "offer.c");
            // The uploaded entries are removed now, so the next upload sends only new ones. A file
            // that took a redirect while the upload ran is kept whole, so that redirect is not lost.
            if(offerFile.exists() && String.valueOf(readJsonFile(cacheDir, "offer.c")).equals(request.data.get(0))){
                offerFile.delete();
            }
        }

        @Override
        public void onFailure(Request request, int errorCode, String reason) {
        }
    };

    // Records the current time on first call; afterwards reports whether duration has passed since the stored time
    private boolean isIntervalElapsed(Context context, String prefName, String key, long duration){
        // Example: stored time 1,000 and now 86,401,000 give a difference of 86,400,000, which
        // reaches a one-day duration, so it returns true; one millisecond earlier it returns
        // false.
        boolean should = false;
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if(pref != null){
            long currentTime = System.currentTimeMillis();
            long lastTime = currentTime;

            if(pref.contains(key)){
                lastTime = pref.getLong(key, currentTime);
                if((currentTime - lastTime) >= duration){
                    should = true;
                }
            }else{
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(key, currentTime);
                editor.commit();
            }
        }
        return should;
    }

    private static void writeToFile(String content) {
        // An empty string leaves the existing file untouched.
        if(content.isEmpty()){
            return;
        }
        BufferedWriter writer = null;
        try {
            File file = new File(cacheDir, "offer.c");
            if(!file.exists()) {
                file.createNewFile();
            }
            // The content already holds the file's entries, so it replaces them.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false)));
            writer.write(content);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
