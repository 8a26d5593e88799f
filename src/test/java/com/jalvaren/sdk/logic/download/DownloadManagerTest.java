package com.jalvaren.sdk.logic.download;

import static com.jalvaren.sdk.logic.AdEnginesTest.until;
import static org.junit.Assert.assertFalse;

import com.jalvaren.sdk.logic.AdEnginesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void aVideoTheServerDoesNotHaveIsNoLongerDownloadingAndCanBeTriedAgain() throws Exception {
        AdEnginesTest.reset();
        StubServer.start();
        final String url = "http://ads.adsdk.example/jv/media/missing.mp4";
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing").getPath();
        final DownloadManager manager = DownloadManager.getInstance();
        manager.startDownload(url, path);
        until(() -> !manager.isDownloading(url));
        assertFalse(new File(path).exists());
    }
}
