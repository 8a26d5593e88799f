/*
 * Runs an offer wall whose list shows video ads loaded through VideoAdManager. init attaches the
 * adapter and, when the content view is a list, sends the first request at once. getRequestNumber
 * sets how many ads to ask for, and the slot comes from the "slotId" extra. Results go to a
 * private IAdResponseCallback, which clears the loading flag. It stores a non-empty VideoAds and
 * refreshes the list on the UI thread, or turns any other result into a failure that shows the
 * empty layout. Subclasses build rows in getItemView and learn the outcome through loadDataSuccess
 * and loadDataFail.
 */
package com.jalvaren.sdk.view.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.Response;
import com.jalvaren.sdk.logic.VideoAdManager;
import com.jalvaren.sdk.logic.VideoRequest;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;

public abstract class AbsVideoOfferWallActivity extends AbsOfferWallActivity {
    private boolean loading;
    /**
     * Null until the first non-empty result; the adapter reads its list for both the count and the
     * items.
     */
    protected VideoAds mVideoAds;
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(parent, convertView, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns null rather than throwing while no ads are held.
            return mVideoAds != null && mVideoAds.getVideoAd() != null ? mVideoAds.getVideoAd().get(position) : null;
        }

        @Override
        public int getCount() {
            return getOfferwallCount();
        }

        @Override
        public int getViewTypeCount() {
            return getOfferwallStyleCount();
        }

        @Override
        public int getItemViewType(int position) {
            return getOfferwallSytleType(position);
        }
    };

    protected int getOfferwallStyleCount() {
        return 1;
    }

    protected int getOfferwallSytleType(int position) {
        return 0;
    }

    /**
     * Zero until mVideoAds holds a list; overriding it past that list's size would make getItem
     * throw.
     */
    protected int getOfferwallCount() {
        return mVideoAds != null && mVideoAds.getVideoAd() != null ? mVideoAds.getVideoAd().size() : 0;
    }

    @Override
    protected void init() {
        if (contentView != null && contentView instanceof AbsListView) {
            AbsListView listView = (AbsListView) contentView;
            listView.setAdapter(adapter);
            // The first load is tied to a list content view; any other content view gets no
            // automatic request here.
            requestData();
        }
        emptyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadAdData();
            }
        });
    }

    private void loadVideoAds() {
        // If the "slotId" extra is missing, a log line is written and the load is reported as
        // failed, so the empty layout shows and a later reload may try again.
        if (!loading) {
            LogPrinter.i("Appcoach", "requestData mCombineModel loadAdData ");
            loading = true;
            String token = OfferwallHelper.getVideoToken(this);
            String siteId = OfferwallHelper.getVideoSiteId(this);
            if (getIntent() != null && getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("slotId")) {
                int slotId = getIntent().getExtras().getInt("slotId");
                // Token and site id come from the video settings in OfferwallHelper, and the count
                // comes from the subclass.
                VideoAdManager.getInstance(this).requestVideo(VideoRequest.buildInstance(token, siteId, slotId, getRequestNumber(), adCallback));
            } else {
                LogPrinter.i("Appcoach", "Intent extra do`t container AppcoachConstants.EXTRA_SLOT_ID key");
                adCallback.onFailure(null, -1, null);
            }
        }
    }

    /**
     * The overridable entry point for the first load, called from init.
     */
    protected void requestData() {
        loadVideoAds();
    }

    protected abstract View getItemView(ViewGroup parent, View convertView, int position);

    protected abstract int getRequestNumber();

    /**
     * An empty private hook, run right after the UI update is posted, on whatever thread delivered
     * the result.
     */
    private void onVideoAdsLoaded() {
    }

    private IAdResponseCallback adCallback = new IAdResponseCallback() {

        @Override
        public void onSuccess(Request request, Response response) {
            loading = false;
            if (response != null && response.model != null && response.model instanceof VideoAds) {
                final VideoAds model = (VideoAds) response.model;
                // mVideoAds is set only on a non-empty result, on the UI thread right before the
                // adapter is notified, so the list never sees the count change unannounced.
                if (model.getVideoAd() != null && model.getVideoAd().size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mVideoAds = model;
                            LogPrinter.i("Appcoach", "Load offerwall data success");
                            setLoadingLayoutVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            loadDataSuccess();
                        }
                    });
                    onVideoAdsLoaded();
                    return;
                }
            }
            // Any other result is reported as a failure with status -2: a null response, another
            // model type, or an empty list.
            onFailure(request, -2, null);
        }

        // Shows the empty layout so a tap can retry, and hands statusCode and msg unchanged to
        // loadDataFail.
        @Override
        public void onFailure(Request request, final int statusCode, final String msg) {
            loading = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingLayoutVisibility(View.GONE);
                    setEmptyLayoutVisibility(View.VISIBLE);
                    loadDataFail(statusCode, msg);
                }
            });
        }

    };

    /**
     * Empty hooks for subclasses; both run on the UI thread after the layouts have been updated.
     */
    protected void loadDataSuccess() {
    }

    protected void loadDataFail(int errorCode, String msg) {
    }

    @Override
    protected void reloadAdData() {

        // Only when idle and holding no ads, so ads already shown are not replaced.
        if (!loading) {
            if (mVideoAds == null || mVideoAds.getVideoAd() == null || mVideoAds.getVideoAd().size() <= 0) {
                loadVideoAds();
                setEmptyLayoutVisibility(View.GONE);
                setLoadingLayoutVisibility(View.VISIBLE);
            }
        }

    }

}
