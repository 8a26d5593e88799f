/*
 * Robolectric tests of the ranged video downloader's failure paths against the stub server: a file
 * the server lacks, a server that ignores Range, and one failing chunk among successful ones. Each
 * test resets the singletons, starts the stub server (sometimes with its own handler for a path)
 * and starts a download to a cache file. It then checks that no file appears at the target path.
 */
package com.jalvaren.sdk.logic.download;

import static com.jalvaren.sdk.logic.AdEnginesTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvaren.sdk.logic.AdEnginesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.JalvarenService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void aVideoTheServerDoesNotHaveIsNoLongerDownloadingAndCanBeTriedAgain() throws Exception {
        AdEnginesTest.reset();
        StubServer.start();
        failsAndFreesTheUrl("http://ads.adsdk.example/jv/media/missing.mp4", "missing");
    }

    @Test
    public void aServerThatIgnoresTheRangeFailsTheDownloadAndFreesTheUrl() throws Exception {
        AdEnginesTest.reset();
        // Answers every request with the whole file and status 200, ignoring any Range header.
        StubServer.start().handle("/jv/whole/", ex -> StubServer.send(ex, 200, "video/mp4", JalvarenService.videoFile(0)));
        failsAndFreesTheUrl("http://ads.adsdk.example/jv/whole/0.mp4", "whole");
    }

    // Downloads url into the cache file name: the url must be freed and no file written.
    private static void failsAndFreesTheUrl(final String url, String name) throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
        final DownloadManager manager = DownloadManager.getInstance();
        manager.startDownload(url, path);
        until(() -> !manager.isDownloading(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aFailedChunkKeepsThePartFileFromBecomingTheVideoWhenTheLastChunkSucceeds() throws Exception {
        AdEnginesTest.reset();
        final byte[] file = JalvarenService.videoFile(0);
        // Counts ranged requests so that only the first one fails.
        final AtomicInteger ranges = new AtomicInteger();
        // the first range asked for fails, the others come in slowly
        StubServer.start().handle("/jv/flaky/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // The request without Range is the length probe and gets the whole file.
            if (range == null) {
                StubServer.send(ex, 200, "video/mp4", file);
            } else if (ranges.getAndIncrement() == 0) {
                StubServer.send(ex, 503, "text/plain", "busy".getBytes());
            } else {
                // Ranges arrive as "bytes=start-end" with an inclusive end, so copyOfRange needs
                // end + 1; for example, "bytes=0-99" yields 100 bytes.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
                assertTrue(m.matches());
                byte[] part = Arrays.copyOfRange(file, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) + 1);
                try {
                    // The delay lets the failure land before the last chunk completes.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                StubServer.send(ex, 206, "video/mp4", part);
            }
        });
        final String url = "http://ads.adsdk.example/jv/flaky/0.mp4";
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flaky").getPath();
        DownloadManager.getInstance().startDownload(url, path);
        // Seven requests are one probe and six ranges.
        until(() -> StubServer.get().receivedAt("/jv/flaky/").size() == 7);
        // Gives the last chunk time to finish; even then the part file must not become the video.
        Thread.sleep(500);
        assertFalse(new File(path).exists());
    }
}
