/*
 * Robolectric tests of the SDK's video cache mode against the stub server. Setting cache slots
 * makes the SDK fetch a VAST for each slot, save it under the slot's cache path, download the
 * video in ranges, and ask for the next ad after one is polled. setUp calls AdEnginesTest.reset
 * before getInstance so the SDK binds to this test's application. Tests count requests per path
 * before acting and use until, which idles the main looper, to wait for counts or files to change.
 */
package com.jalvaren.sdk;

import static com.jalvaren.sdk.logic.AdEnginesTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvaren.sdk.logic.AdEnginesTest;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.StorageConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import stubserver.JalvarenService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppcoachSDKTest {
    private Context context;
    private AppcoachSDK sdk;

    @Before
    public void setUp() throws Exception {
        AdEnginesTest.reset();
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        sdk = AppcoachSDK.getInstance(context);
    }

    /**
     * Requests logged for a path; the log persists across tests, so tests compare against a count
     * taken first.
     */
    private static int received(String path) {
        return StubServer.get().receivedAt(path).size();
    }

    @Test
    public void cacheModeKeepsTheVastDownloadsTheVideoInChunksAndRefillsAfterAPoll() throws Exception {
        // Taken before cache mode is switched on, so exactly seven new media requests belong to
        // slot 7.
        int media = received("/jv/media/");
        assertFalse(sdk.isCacheVideoModel());
        sdk.setCacheVideoModel(new int[]{7});
        assertTrue(sdk.isCacheVideoModel());
        until(() -> sdk.hasCacheVideo(7));
        final File vast = new File(FileUtils.getVideoCachePath(context, 7));
        until(vast::exists);
        // a length probe and six ranges
        assertEquals(media + 7, received("/jv/media/"));

        int requests = received("/sdk/ad/video");
        // Polling takes the cached ad: its file holds the bytes of videoFile(0), it plays from the
        // local save path, and no ".ac" file is left beside it.
        VideoAd ad = VideoAdCache.getInstance(context).pollVideoAd(7).getVideoAd().get(0);
        assertArrayEquals(JalvarenService.videoFile(0), Files.readAllBytes(new File(ad.getSavePath()).toPath()));
        assertEquals(ad.getSavePath(), ad.getPlayAddress());
        assertFalse(new File(ad.getSavePath() + ".ac").exists());
        // the slot asks for its next ad
        until(() -> received("/sdk/ad/video") == requests + 1);
        until(() -> sdk.hasCacheVideo(7));
    }

    @Test
    public void aVastFileYoungerThanADayIsReadAgainAndAnOlderOneRequestedAnew() throws Exception {
        // A hand-written VAST for ad "k1" whose media URL is 2.mp4.
        String url = "http://ads.adsdk.example/jv/media/2.mp4";
        String vast = "<VAST version=\"3.0\"><Ad id=\"k1\"><InLine><AdTitle>Kept</AdTitle><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile>" + url + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        File file = new File(FileUtils.getVideoCachePath(context, 8));
        FileUtils.writeStringToFile(file.getPath(), vast, context);
        // The video is already at the URL's cache path, so nothing needs downloading and the
        // stored VAST alone makes slot 8 ready.
        FileUtils.writeStringToFile(FileUtils.getCacheFilePath(context, url), "video", context);
        int requests = received("/sdk/ad/video");

        sdk.setCacheVideoModel(new int[]{8});
        until(() -> sdk.hasCacheVideo(8));
        // The ad id comes from the file on disk; the poll then makes the slot request one new ad.
        assertEquals("k1", VideoAdCache.getInstance(context).pollVideoAd(8).getVideoAd().get(0).getAdId());
        until(() -> received("/sdk/ad/video") == requests + 1);

        FileUtils.writeStringToFile(file.getPath(), vast, context);
        // Backdated 25 hours, which is past a day: setCacheVideoModel deletes it at once, as the
        // immediate assertion shows, and requests again.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        sdk.setCacheVideoModel(new int[]{8});
        assertFalse(file.exists());
        until(() -> received("/sdk/ad/video") == requests + 2);
    }

    @Test
    public void aVideoFileLastChangedAYearAndTwoDaysAgoIsCleanedUpWhenAnAdArrives() throws Exception {
        // the slot's video is already here, so the answer runs the cleanup
        FileUtils.writeStringToFile(FileUtils.getCacheFilePath(context, "http://ads.adsdk.example/jv/media/0.mp4"), "video", context);
        final File old = new File(StorageConfig.StoragePaths.getVideoDir(), "old");
        FileUtils.writeStringToFile(old.getPath(), "video", context);
        // 367 days back is more than a year, so the cleanup must delete it.
        old.setLastModified(System.currentTimeMillis() - 367 * 24 * 3600 * 1000L);
        sdk.setCacheVideoModel(new int[]{6});
        until(() -> !old.exists());
    }

    @Test
    public void theCacheCanBeCheckedWhileItsLoaderAddsEntries() throws Exception {
        final VideoAdCache cache = VideoAdCache.getInstance(context);
        // addCache is private, so it is called by reflection.
        final Method add = VideoAdCache.class.getDeclaredMethod("addCache", int.class, VideoAds.class);
        add.setAccessible(true);
        final String missing = new File(context.getCacheDir(), "missing.mp4").getPath();
        // Adds 2000 entries for slot 9 whose save path is never created, while the main thread
        // keeps calling canPlay. The test expects canPlay to stay false and never throw while the
        // list grows under it.
        Thread loader = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                VideoAds ads = new VideoAds();
                VideoAd ad = new VideoAd();
                ad.setSavePath(missing);
                ads.setVideoAd(ad);
                try {
                    add.invoke(cache, 9, ads);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        loader.start();
        while (loader.isAlive()) {
            assertFalse(cache.canPlay(9));
        }
    }
}
