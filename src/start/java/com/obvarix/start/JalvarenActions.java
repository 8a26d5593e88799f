/*
 * Runs named actions against the Jalvaren SDK inside a Robolectric run and prints what happened to
 * standard output. act pops its numeric arguments from the deque and calls the SDK. It then pumps
 * the main looper through settle until StubServer stops receiving requests. Image and video
 * results are kept in static fields, so jimp and jclick rely on an earlier successful jimage or
 * jvideo in the same process.
 */
package com.obvarix.start;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.jalvaren.sdk.AppcoachSDK;
import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.logic.ImageRequest;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.Response;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.logic.VideoAdManager;
import com.jalvaren.sdk.logic.VideoRequest;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.model.video.ImpressionInfo;
import com.jalvaren.sdk.model.video.LineTrackingInfo;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.utils.StorageConfig;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Deque;
import java.util.List;

import stubserver.StubServer;

/** The start's actions on the Jalvaren SDK's data layer, as its views call it (README, Start). */
final class JalvarenActions {
    /**
     * Last successful results, overwritten by each jimage or jvideo answer and read by later
     * actions.
     */
    private static ImageAds images;
    private static VideoAds videos;

    /** What the SDK handed the callback. */
    private static class Answer implements IAdResponseCallback {
        Response response;
        String failure;

        @Override
        public void onSuccess(Request request, Response response) {
            this.response = response;
        }

        @Override
        public void onFailure(Request request, int error, String message) {
            // Only the error code is kept; the message is dropped.
            failure = "failure " + error;
        }
    }

    static boolean act(String action, Deque<String> args, Activity activity) {
        switch (action) {
            case "jimage": {
                Answer answer = new Answer();
                // Pops two integers, in order, as the third and fourth arguments of buildInstance.
                // An empty deque yields null, and parseInt then throws NumberFormatException.
                ImageAdSingleton.getInstance(activity).requestImage(ImageRequest.buildInstance(OfferwallHelper.getToken(activity),
                        OfferwallHelper.getSiteId(activity), Integer.parseInt(args.poll()), Integer.parseInt(args.poll()), 1, answer));
                // The answer is read only after the server goes quiet, which gives the request and
                // its callback time to finish. If neither arrived, nothing is printed.
                settle();
                if (answer.response != null) {
                    images = (ImageAds) answer.response.model;
                    for (ImageAd ad : images.getImageAdList()) {
                        System.out.println("image ad " + ad.tid + " \"" + ad.name + "\" " + ad.imageUrl + " click " + ad.clickUrl);
                    }
                }
                if (answer.failure != null) System.out.println("image request: " + answer.failure);
                break;
            }
            case "jvideo": {
                Answer answer = new Answer();
                VideoAdManager.getInstance(activity).requestVideo(VideoRequest.buildInstance(OfferwallHelper.getVideoToken(activity),
                        OfferwallHelper.getVideoSiteId(activity), Integer.parseInt(args.poll()), Integer.parseInt(args.poll()), answer));
                settle();
                if (answer.response != null) {
                    // The response model is cast to VideoAds, as the image one is cast to
                    // ImageAds.
                    videos = (VideoAds) answer.response.model;
                    for (VideoAd ad : videos.getVideoAd()) {
                        System.out.println("video ad " + ad.getAdId() + " \"" + ad.getAdTitle() + "\" " + ad.getVideoUrl() + " skip after "
                                + ad.getSkipOffset() + " ms, " + ad.getLineTracking().size() + " tracking events, " + ad.getLineIcon().size() + " icons");
                    }
                }
                if (answer.failure != null) System.out.println("video request: " + answer.failure);
                break;
            }
            // Reports every impression url of the stored ads. Video line-tracking urls go through
            // the same reportImpressionEvent, and a kind never fetched is skipped.
            case "jimp":
                if (images != null) {
                    for (ImageAd ad : images.getImageAdList()) ImageAdSingleton.getInstance(activity).reportImpressionEvent(ad.trackingUrl);
                }
                if (videos != null) {
                    for (VideoAd ad : videos.getVideoAd()) {
                        for (ImpressionInfo info : ad.getImpression()) VideoAdManager.getInstance(activity).reportImpressionEvent(info.getUrl());
                        for (LineTrackingInfo info : ad.getLineTracking()) VideoAdManager.getInstance(activity).reportImpressionEvent(info.getUrl());
                    }
                }
                settle();
                break;
            case "jcache": {
                int slot = Integer.parseInt(args.poll());
                AppcoachSDK sdk = AppcoachSDK.getInstance(activity);
                sdk.setCacheVideoModel(new int[]{slot});
                // Waits up to 200 rounds of about 50 ms, roughly ten seconds, for the slot's video
                // to be cached, then lets pending requests settle.
                for (int i = 0; i < 200 && !sdk.hasCacheVideo(slot); i++) idle(50);
                settle();
                System.out.println("slot " + slot + " has a cached video: " + sdk.hasCacheVideo(slot)
                        + "; VAST kept: " + new File(FileUtils.getVideoCachePath(activity, slot)).exists());
                break;
            }
            case "jpoll": {
                VideoAds ads = VideoAdCache.getInstance(activity).pollVideoAd(Integer.parseInt(args.poll()));
                settle();
                if (ads == null) {
                    System.out.println("no cached video");
                } else {
                    // Only the first ad is shown; File.length reports 0 when the play address
                    // names no file.
                    VideoAd ad = ads.getVideoAd().get(0);
                    System.out.println("cached video ad " + ad.getAdId() + " plays " + ad.getPlayAddress() + " ("
                            + new File(ad.getPlayAddress()).length() + " bytes)");
                }
                break;
            }
            case "jclick": {
                ImageAd ad = images.getImageAdList().get(0);
                // Appends down and up touch coordinates, both 10,20, through
                // QueryParams.joinParams, then opens the offerwall with the first image ad's tid.
                String url = ad.clickUrl + QueryParams.joinParams("down.x=10", "down.y=20", "up.x=10", "up.y=20");
                OfferwallHelper.openOfferwall(activity, (ViewGroup) activity.findViewById(android.R.id.content), url, ad.tid);
                // Runs the main-thread work posted while opening the offerwall before the page is
                // loaded.
                ShadowLooper.idleMainLooper();
                System.out.println("page loaded: " + WebViewDriver.load(WebViewDriver.last));
                settle();
                // readFileToString gives null for a missing file, which prints as "null".
                System.out.println("offer.c: " + FileUtils.readFileToString(
                        new File(StorageConfig.StoragePaths.getOfferDir(), "offer.c").getPath()));
                break;
            }
            case "later": {
                long hours = Long.parseLong(args.poll());
                SharedPreferences prefs = activity.getSharedPreferences("offerupload", Activity.MODE_PRIVATE);
                // Only an existing timestamp is moved. With hours 25 it goes back 25 * 3600 * 1000
                // = 90000000 ms, and commit writes it before returning.
                if (prefs.contains("uploadlasttime")) {
                    prefs.edit().putLong("uploadlasttime", prefs.getLong("uploadlasttime", 0) - hours * 3600 * 1000).commit();
                }
                break;
            }
            default:
                // An unknown action returns false; every handled one returns true below.
                return false;
        }
        return true;
    }

    private static void idle(long ms) {
        // Pumping both before and after the sleep runs main-thread work that background threads
        // posted during the wait.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the stand-in server has had no new request for 300 ms (the start prints what it got). */
    static void settle() {
        List<StubServer.Received> got = StubServer.get().received;
        // quiet counts consecutive 50 ms rounds in which received did not grow. Six in a row end
        // the wait, any new request resets the count to 0, and 200 rounds cap the wait near ten
        // seconds.
        for (int i = 0, quiet = 0, last = got.size(); i < 200 && quiet < 6; i++) {
            idle(50);
            quiet = got.size() == last ? quiet + 1 : 0;
            last = got.size();
        }
    }
}
