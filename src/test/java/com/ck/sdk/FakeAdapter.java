/*
 * An adapter used by tests: it records each load, show and banner call by name in one shared list,
 * and reports to CKAdAdapter's callbacks as an ad platform would.
 */
package com.ck.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ck.sdk.adapter.CKAdAdapter;

import java.util.ArrayList;
import java.util.List;

/** Test ad platform: loads at once (posted); a shown ad is watched and closed. */
public class FakeAdapter extends CKAdAdapter {
    /**
     * Static, so it collects calls from every instance and every test, and nothing shown here
     * clears it.
     */
    static final List<String> calls = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private void loaded() {
        // The success is posted rather than called directly, so the caller returns first and the
        // listener hears of it only when the main looper runs.
        main.post(this::onCkLoadSuccess);
    }

    @Override public void loadAd(int adType) {
        calls.add("load" + adType);
        loaded();
    }

    @Override public void showAd(int adType) {
        calls.add("show" + adType);
        onCkShowAd();
        onCkCloseAd();
    }

    @Override public void loadAdBanner(ViewGroup container) {
        calls.add("banner");
        TextView banner = new TextView(container.getContext());
        banner.setText("banner");
        container.addView(banner);
        loaded();
    }
}
