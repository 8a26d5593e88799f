/*
 * Runs an offer wall whose list shows image ads. After the base class builds the layout, one
 * request for the slot named by the "slotId" extra goes to ImageAdSingleton, with this activity as
 * the callback. The loading flag blocks overlapping requests until onSuccess or onFailure clears
 * it. Both callbacks change the list and the loading and empty layouts only inside runOnUiThread.
 * The adapter reads imageAds and leaves row views, counts and view types to overridable methods,
 * so a subclass supplies getItemView and may add view types. Tapping a row opens the ad's click
 * URL with the last touch coordinates appended, and the empty layout or a network change triggers
 * reloadAdData.
 */
package com.jalvaren.sdk.view.abs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.logic.ImageRequest;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.Response;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.NetworkUtils;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.RatingView;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbsImageOfferWallActivity extends AbsOfferWallActivity implements AdapterView.OnItemClickListener, IAdResponseCallback {
    /**
     * True from the moment a request is sent until either callback runs; loadImageAds and
     * reloadAdData do nothing while it is set.
     */
    private boolean loading;
    /**
     * The ads the list shows; a non-empty success replaces it whole, and onDestroy empties it
     * after recycling the icons.
     */
    private ArrayList<ImageAd> imageAds = new ArrayList<ImageAd>();
    /**
     * Not used.
     */
    private Hashtable<String, Integer> itemIndexMap = new Hashtable<String, Integer>();
    /**
     * How many retries scheduleRetry has posted so far; being protected, a subclass can read or
     * reset it.
     */
    protected int retryCount;
    /**
     * Each adapter call goes to an overridable method of the activity except getItem, which
     * indexes imageAds directly, so an overridden getItemCount must stay within imageAds.size().
     */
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
            return imageAds.get(position);
        }

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public int getViewTypeCount() {
            return getItemViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewTypeAt(position);
        }
    };
    private static final int MESSAGE_LOAD_IMAGE_FAILD = 1;
    private static final int MAX_RETRY_NUMBER = 3;
    /**
     * Handles the delayed retry messages from scheduleRetry on the looper of the thread that
     * constructs the activity; a retry only redraws the list through notifyDataSetChanged, so
     * getView runs again for visible rows.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOAD_IMAGE_FAILD:
                    // arg1 carries the retry count at the time of posting, so this check matches
                    // the limit scheduleRetry applies.
                    if (msg.arg1 < MAX_RETRY_NUMBER) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // The first request starts only after super.onCreate has built contentView, loadingLayout
        // and emptyLayout, which the callbacks later touch.
        loadImageAds();

    }

    @Override
    protected void init() {
        if (contentView != null && contentView instanceof AbsListView) {
            AbsListView listView = (AbsListView) contentView;
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
        }
        emptyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadAdData();
            }
        });
    }

    private void loadImageAds() {
        if (!loading) {
            loading = true;
            String token = OfferwallHelper.getToken(this);
            String siteId = OfferwallHelper.getSiteId(this);
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("slotId")) {
                int slotId = getIntent().getExtras().getInt("slotId");
                // Asks for 8 ads with 1 in the scenes position, the same argument order
                // ImageAdView.buildRequest uses for request count and scenes.
                ImageRequest request = ImageRequest.buildInstance(token, siteId, slotId, 8, 1, this);
                ImageAdSingleton.getInstance(this).requestImage(request);
            }
        }
    }

    protected ArrayList<ImageAd> getImageAds() {
        return imageAds;
    }

    /**
     * Frees each ad's cached icon by its URL through ImageLoader; it walks imageAds, so it must
     * run before that list is cleared.
     */
    private void recycleImages() {
        for (ImageAd ad : imageAds) {
            ImageLoader.getInstance(this).recycle(ad.iconUrl);
        }
    }

    /**
     * Default of a single view type; override it together with getItemViewTypeAt, which must
     * return values from 0 to this count minus 1, as BaseAdapter requires.
     */
    protected int getItemViewTypeCount() {
        return 1;
    }

    protected int getItemViewTypeAt(int position) {
        return 0;
    }

    protected int getItemCount() {
        return imageAds.size();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycle, then clear, then drop any pending retry message, so the handler cannot refresh
        // the adapter after the activity is gone.
        recycleImages();
        imageAds.clear();
        handler.removeMessages(MESSAGE_LOAD_IMAGE_FAILD);
    }

    /**
     * Clears the flag at once, then on the UI thread hides the spinner, shows the tappable empty
     * layout and passes the status code to the listener with a null ad.
     */
    @Override
    public void onFailure(Request request, final int statusCode, String msg) {
        loading = false;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setLoadingLayoutVisibility(View.GONE);
                setEmptyLayoutVisibility(View.VISIBLE);
                if (mAdListener != null) {
                    mAdListener.onAdFailure(null, statusCode);
                }
            }
        });
        LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdLoadFail callback");
    }

    @Override
    public void onSuccess(Request request, Response response) {
        loading = false;
        // A response without an ImageAds model only clears the flag and logs. A non-empty list
        // replaces the current ads, while an empty or null one shows the empty layout. The
        // listener hears onAdLoaded in both cases.
        if (response != null && response.model != null && response.model instanceof ImageAds) {
            final ArrayList<ImageAd> ads = ((ImageAds) response.model).getImageAdList();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setLoadingLayoutVisibility(View.GONE);
                    if(ads != null && ads.size() > 0) {
                        imageAds.clear();
                        imageAds.addAll(ads);
                        adapter.notifyDataSetChanged();
                    } else {
                        setEmptyLayoutVisibility(View.VISIBLE);
                    }
                    if (mAdListener != null) {
                        mAdListener.onAdLoaded(null);
                    }
                }
            });
        }
        LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdLoad callback");
    }

    protected abstract View getItemView(ViewGroup parent, View convertView, int position);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // openAd reports the click to the listener.
        openAd(imageAds.get(position));
        LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdClick callback");
    }

    /**
     * When the ad has a click URL, the touch coordinates recorded by BaseActivity (each -1 until a
     * touch arrives) are joined into a query string, appended directly to clickUrl and opened
     * through OfferwallHelper with loadingLayout. dispatchOpenAdvistingInfo does nothing unless a
     * subclass overrides it, and the listener gets onAdClick even when there is no URL.
     */
    protected void openAd(ImageAd ad) {
        if (ad != null && !TextUtils.isEmpty(ad.clickUrl)) {
            String queryStr = QueryParams.joinParams("down.x=" + clkTouchDownX, "down.y=" + clkTouchDownY, "up.x=" + clkTouchUpX, "up.y=" + clkTouchUpY);
            OfferwallHelper.openOfferwall(AbsImageOfferWallActivity.this, loadingLayout, ad.clickUrl + queryStr);
            dispatchOpenAdvistingInfo(ad);
        }
        if (mAdListener != null) {
            mAdListener.onAdClick(null);
        }
    }

    /**
     * Reloads only when no request is running and the list is empty, so a connectivity broadcast
     * or a tap on the empty layout never replaces ads already shown.
     */
    @Override
    protected void reloadAdData() {
        if (!loading) {
            if (imageAds.size() <= 0) {
                setEmptyLayoutVisibility(View.GONE);
                setLoadingLayoutVisibility(View.VISIBLE);
                loadImageAds();
            }
        }

    }

    /**
     * Holds a row's child views so a subclass can keep them with a recycled convertView instead of
     * looking them up again.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public ImageView image;
        public TextView subtitle;
        public RatingView ratingView;
        public ViewGroup container;
    }


    /**
     * Math.scalb gives 500 times 2 to the power retryCount: 0 gives 500 ms, 1 gives 1000 ms, 2
     * gives 2000 ms.
     */
    protected int getRetryDelay(int retryCount) {
        return (int) Math.scalb(500.0F, retryCount);
    }

    /**
     * Posts a retry only when a network is available, fewer than MAX_RETRY_NUMBER retries have
     * been posted and none is pending, so at most one waits at a time. retryCount rises after
     * posting, so the delay uses the count before the increment.
     */
    protected void scheduleRetry() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (retryCount < MAX_RETRY_NUMBER && !handler.hasMessages(MESSAGE_LOAD_IMAGE_FAILD)) {
                Message message = handler.obtainMessage();
                message.what = MESSAGE_LOAD_IMAGE_FAILD;
                message.arg1 = retryCount;

                handler.sendMessageDelayed(message, getRetryDelay(retryCount));
                retryCount++;
            }
        }
    }
}
