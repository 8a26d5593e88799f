/*
 * Turns a JSON string into an ImageAds object holding the "ads" id and one ImageAd per entry of
 * its "ad" array, or returns null. Null comes back for an empty source, for malformed JSON, when
 * "ads" has no id, when the "ad" array is missing or null, and when any entry lacks a required
 * field, because the only catch sits outside the loop.
 */
package com.jalvaren.sdk.logic.parser;

import android.text.TextUtils;

import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageAdParser {

    public static ImageAds parseImageAds(String source) {
        ImageAds result = null;
        if (!TextUtils.isEmpty(source)) {
            try {
                JSONObject originalJson = new JSONObject(source);
                JSONObject resultJson = originalJson.getJSONObject("ads");
                ImageAds imageAds = new ImageAds();
                imageAds.adId = resultJson.getString("id");
                // isNull is true for a missing key and for a JSON null; either way the id read
                // above is dropped and null is returned.
                if (!resultJson.isNull("ad")) {
                    JSONArray adsJson = resultJson.getJSONArray("ad");
                    for (int i = 0, len = adsJson.length(); i < len; i++) {
                        JSONObject adJson = adsJson.getJSONObject(i);
                        ImageAd imageAd = new ImageAd();
                        imageAd.tid = adJson.getString("tid");
                        imageAd.width = adJson.getInt("width");
                        imageAd.height = adJson.getInt("height");
                        imageAd.slotid = adJson.getInt("slotid");
                        imageAd.packageName = adJson.getString("pkgName");
                        // The JSON number is read as a double and narrowed to float.
                        imageAd.price = (float) adJson.getDouble("price");
                        imageAd.name = adJson.getString("name");
                        imageAd.platform = adJson.getString("platform");
                        imageAd.clickUrl = adJson.getString("click_url");
                        imageAd.imageUrl = adJson.getString("image_url");
                        // Only actionType, description and icon_url may be absent; each other
                        // field throws JSONException when missing.
                        if (adJson.has("actionType")) {
                            imageAd.actionType = adJson.getInt("actionType");
                        }
                        if (adJson.has("description")) {
                            imageAd.description = adJson.getString("description");
                        }
                        if (adJson.has("icon_url")) {
                            imageAd.iconUrl = adJson.getString("icon_url");
                        }
                        imageAd.trackingUrl = adJson.getString("tracking_url");
                        imageAds.addImageAd(imageAd);
                    }
                    // Set only after every entry has parsed, so no partial list is ever returned.
                    result = imageAds;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
