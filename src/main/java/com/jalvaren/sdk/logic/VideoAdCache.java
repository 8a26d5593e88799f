/*
 * Keeps ready-to-play video ads for each ad slot. initCache registers the slots and fills each one
 * in one of two ways. If the per-slot file of raw ad data is under a day old, it is parsed as VAST
 * on a background thread; otherwise VideoAdEngineImpl is asked for a new ad, and AdResponseHandler
 * stores it, writes its raw data back to that file and downloads the video. canPlay and
 * pollVideoAd then look for a non-expired ad whose video file exists, and taking one removes it,
 * deletes the slot file and requests a replacement.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;
import android.text.TextUtils;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.logic.download.DownloadManager;
import com.jalvaren.sdk.logic.parser.VastParser;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.utils.StorageConfig.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频广告的缓存。
 * 
 * 为了保证视频广告能够快速的展示，为每个slot预先缓存广告数据。
 */
public final class VideoAdCache {

	// 是否打开了缓存。
	private boolean cacheEnabled;

	// 每个SlotId对应的缓存广告列表。
	// 广告SlotId可能有多个，在初始化的时候，通过initCache函数传入。
	private ConcurrentHashMap<Integer, ArrayList<VideoAds>> slotCaches;
	// 每一个Slot所缓存的视频广告的数目。
	private int cachePerSlot = 1;

	private static VideoAdCache instance;
	/**
	 * Built with the first context; every ad request made for the cache goes through it.
	 */
	private VideoAdEngineImpl engine;
	/**
	 * Context from the first getInstance call, used for cache file paths and ad requests for the
	 * whole life of the singleton.
	 */
	private Context context;

	private VideoAdCache(Context ctx) {
		context = ctx;
		engine = new VideoAdEngineImpl(context);
		slotCaches = new ConcurrentHashMap<Integer, ArrayList<VideoAds>>();
	}

	//单态
	public synchronized static VideoAdCache getInstance(Context context) {
		// Later calls reuse the first context even when a different one is passed.
		if (instance == null) {
			instance = new VideoAdCache(context);
		}
		return instance;
	}

	/**
	 * 初始化缓存数据
	 * 
	 * @param slotIds 需要缓存广告的广告位列表。
	 */
	public void initCache(int[] slotIds) {
		// 如果没有传入参数，那么什么都不做。
		if (slotIds == null || slotIds.length <= 0) {
			return;
		}

		LogPrinter.e("Appcoach", "cache video:开启缓存模式，需要缓存的Slot有" + slotIds.length + "个");

		// Set only when at least one slot id is given; disableCache is the only place that clears
		// it.
		cacheEnabled = true;

		// 为每一个Slot设置缓存数据。
		slotCaches.clear();
		// The clear first drops ads from any earlier initCache call, so each listed slot starts
		// with an empty list; a repeated id just replaces its list.
		for (int slotId : slotIds) {
			slotCaches.put(slotId, new ArrayList<VideoAds>());
			// 本地缓存文件未过期时，从中读取保存的原始广告数据；否则从服务器请求。
			if (!isCacheStale(slotId)) {
				LogPrinter.i("Appcoach", "cache video: 初始化缓存，从本地文件缓存中读取数据. SlotId = " + slotId);
				// Loading runs on its own thread, so the slot's list is usually still empty when
				// initCache returns, and canPlay can report false until parsing finishes.
				loadCacheFromFile(slotId);
			} else {
				LogPrinter.i("Appcoach", "cache video: 初始化缓存，本地文件中没有缓存数据，开始从服务器读取数据. SlotId = " + slotId);
				// The stale file is deleted before the request, so an outdated copy cannot be read
				// later; the response handler writes a fresh one.
				deleteCacheFile(slotId);
				preloadSlot(slotId);
			}

		}
	}

	private void preloadSlot(int slotId) {
		// With cachePerSlot at 1, this issues exactly one request per slot.
		for (int i = 0; i < cachePerSlot; i++) {
			requestAd(slotId);
		}
	}

	public boolean isEnabled() {
		return cacheEnabled;
	}

	/**
	 * 获取广告数据。
	 * 
	 * @param slotId
	 */
	private void requestAd(int slotId) {
		// Asks for one ad; the handler keeps the slot id, so the result lands in that slot's list.
		engine.loadVideoAd(context, slotId, 1, new AdResponseHandler(slotId));
	}

	private boolean isExpired(VideoAds ad) {
		boolean ret = false;
		if (ad != null) {
			// An ad built more than 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) ago is expired;
			// for example, one built 25 hours ago is dropped and one built 23 hours ago is kept.
			ret = System.currentTimeMillis() - ad.getCoustructTime() > 24 * 60 * 60 * 1000 ? true : false;
			LogPrinter.i("Appcoach", "cache video:检测临时缓存中的广告数据有效性，超过两个小时：" + (ret ? "过期，广告数据无效" : "没过期， 广告数据有效"));
		}

		return ret;
	}

	/**
	 * 从缓存中，获得对应Slot的广告视频数据。 取出可用的缓存数据时，会删除本地缓存文件并重新从服务器请求数据。
	 * 过期的缓存数据会被移除。
	 * 
	 * @param slotId
	 * @return 可播放的广告数据，没有时返回null
	 */
	public synchronized VideoAds pollVideoAd(int slotId) {
		// Entries that are not expired but whose video file is missing stay in the list for a
		// later call.
		ArrayList<VideoAds> ads = slotCaches.get(slotId);
		ArrayList<VideoAds> ads2Remove = new ArrayList<VideoAds>();
		VideoAds ad = null;
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				VideoAds current = ads.get(i);
				// Only the first VideoAd of each entry is checked; both paths that add entries
				// require a non-empty VideoAd list first.
				File cacheFile = new File(current.getVideoAd().get(0).getSavePath());
				if (isExpired(current)) {
					ads2Remove.add(current);
				} else if (cacheFile.exists()) {
					// Deleting the slot's saved data means a restart cannot restore the ad being
					// handed out; the replacement request writes new data when it succeeds.
					deleteCacheFile(slotId);
					requestAd(slotId);
					// The removal by index is followed at once by break, so the loop never reads a
					// shifted index.
					ad = ads.remove(i);
					LogPrinter.i("Appcoach", "cache video: 获得缓存数据，准备播放");
					// Touching the video file keeps it out of the age-based pruning in
					// clearExpiredFiles and the oldest-first deletion in clearOldestFile.
					cacheFile.setLastModified(System.currentTimeMillis());
					break;
				}
			}

			// Expired entries are removed after the loop, so the list is not changed while it is
			// being walked.
			if (!ads2Remove.isEmpty()) {
				for (VideoAds temp : ads2Remove) {
					ads.remove(temp);
				}
			}
		}
		return ad;
	}

	/**
	 * 查看是否有可用的缓存数据。并且开始下载视频文件。
	 * 
	 * @param slotId
	 * @return
	 */
	private synchronized boolean hasValidCache(int slotId) {
		// Unlike pollVideoAd, this leaves the found ad in the list and requests no replacement.
		boolean validCache = false;
		if (slotCaches != null && slotCaches.size() > 0) {
			ArrayList<VideoAds> ads = slotCaches.get(slotId);
			ArrayList<VideoAds> ads2Remove = new ArrayList<VideoAds>();
			if (ads != null) {
				for (VideoAds temp : ads) {
					VideoAd ad = temp.getVideoAd().get(0);
					File cacheFile = new File(ad.getSavePath());
					if (isExpired(temp)) {
						ads2Remove.add(temp);
					} else if (cacheFile.exists()) {
						// For the first usable ad, DownloadManager.startDownload is called with
						// that ad's url and save path before true is reported.
						DownloadManager.getInstance().startDownload(ad.getVideoUrl(), ad.getSavePath());
						validCache = true;
						break;
					}
				}

				// Removal waits until after the for-each loop, because removing inside it would
				// throw ConcurrentModificationException.
				if (!ads2Remove.isEmpty()) {
					for (VideoAds temp : ads2Remove) {
						ads.remove(temp);
					}
				}
			}
		}
		return validCache;
	}

	/**
	 * 检测缓存是否有可用的视频文件。
	 * 
	 * @param slotId
	 * @return
	 */
	public boolean canPlay(int slotId) {
		boolean canPlay = false;

		if (hasValidCache(slotId)) {
			LogPrinter.i("Appcoach", "cache video: 检测到有缓存数据，可播放视频");
			canPlay = true;
		}

		return canPlay;
	}

	/**
	 * 清理过期的视频缓存文件
	 */
	private void clearExpiredFiles() {
		File filePath = new File(StoragePaths.getVideoDir());
		// 仅仅在文件夹存在的情况下操作。
		if (!filePath.exists() || !filePath.isDirectory()) {
			return;

		}
		// Every entry in the video directory is considered, not only files that this class wrote.
		File[] videos = filePath.listFiles();
		ArrayList<File> expiredFiles = new ArrayList<File>();
		for (File f : videos) {
			// Files last modified more than 15 days ago by date are deleted, for example
			// today day 40, file day 20 gives 20 > 15.
			if (isOlderThanDays(f.lastModified())) {
				expiredFiles.add(f);
			}
		}

		// 删除过期的视频文件
		for (File f : expiredFiles) {
			f.delete();
		}
	}

	/**
	 * 删除修改时间最远的文件。
	 */
	private void clearOldestFile() {
		File filePath = new File(StoragePaths.getVideoDir());
		// 仅仅在文件夹存在的情况下操作。
		if (!filePath.exists() || !filePath.isDirectory()) {
			return;

		}
		// Tracks the smallest lastModified; the strict comparison keeps the first file found among
		// equal times, so at most one file is deleted, and an empty directory deletes nothing.
		long time = Long.MAX_VALUE;
		File[] videos = filePath.listFiles();
		ArrayList<File> expiredFiles = new ArrayList<File>();
		for (File f : videos) {
			if (time > f.lastModified()) {
				time = f.lastModified();
				expiredFiles.clear();
				expiredFiles.add(f);
			}
		}
		for (File f : expiredFiles) {
			f.delete();
		}
	}

	/**
	 * 是否超过15天
	 * 
	 * @param lastModified
	 * @return
	 */
	private boolean isOlderThanDays(long lastModified) {
		// Dates are compared as year * 1000 + day of year, so the order holds across a change of
		// year. The file's date is moved on by 15 days, rolling into the next year as needed.
		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(lastModified);
		calendar.add(Calendar.DAY_OF_YEAR, 15);
		// For a file modified on day 360 of a 365-day year, adding 15 days gives day 10 of the
		// next year, so the key becomes (year + 1) * 1000 + 10, and the file counts as old from
		// day 11 of that year.
		int lastKeptDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

		if (currentDay > lastKeptDay) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭缓存机制
	 */
	public void disableCache() {
		// Only the flag changes; cached lists, files and running downloads are left as they are.
		cacheEnabled = false;
	}

	/**
	 * Bound to one slot id, so each response is filed under the slot that asked for it.
	 */
	private class AdResponseHandler implements IAdResponseCallback {
		private int slotId;

		public AdResponseHandler(int slotId) {
			this.slotId = slotId;
		}

		@Override
		public void onSuccess(Request request, Response response) {
			LogPrinter.e("Appcoach", "cache video: 请求数据成功");
			if (response != null) {
				if (response.model != null && response.model instanceof VideoAds) {

					VideoAds ad = (VideoAds) response.model;

					ArrayList<VideoAd> tasks = ad.getVideoAd();

					if (tasks != null && tasks.size() > 0) {
						VideoAd task = tasks.get(0);

						// 将广告数据存入到缓存中。
						addCache(slotId, ad);

						// The ad is already cached here, and the save path is set on that same
						// VideoAd object, so the cached entry sees it too; a missing path is
						// derived from the video url.
						if (TextUtils.isEmpty(task.getSavePath())) {
							task.setSavePath(FileUtils.getCacheFilePath(context, task.getVideoUrl()));
						}

						LogPrinter.e("Appcoach", "the cache video will download, save path = " + task.getSavePath());

						if (!TextUtils.isEmpty(ad.originalData)) {
							// The raw data goes to the slot's file on another thread, so a later
							// initCache within a day can rebuild this ad without a request.
							saveOriginalData(slotId, ad.originalData);
						}

						File file = new File(task.getSavePath());
						// 如果文件已经存在的话，那么直接就可以进行播放了。否则，需要进行额外的下载。
						if (file.exists()) {
							// A video already on disk is touched so it counts as fresh, and then
							// files last modified more than 15 days ago are pruned.
							file.setLastModified(System.currentTimeMillis());
							clearExpiredFiles();
						} else {
							DownloadManager manager = DownloadManager.getInstance();
							// A url that is already downloading is skipped, so the same file is
							// not fetched twice.
							if (!manager.isDownloading(task.getVideoUrl())) {
								long size = OfferwallHelper.getAvailableStorageBytes();
								// When less than 100 * 1024 * 1024 = 104,857,600 bytes are free,
								// the one least recently modified file is deleted before the
								// download starts.
								if (size < 100 * 1024 * 1024) {
									clearOldestFile();
								}
								DownloadManager.getInstance().startDownload(task.getVideoUrl(), task.getSavePath());
							}
						}
					}
				}
			}
		}

		@Override
		public void onFailure(Request request, int error, String message) {
			// A failure leaves the slot's list as it was; nothing retries until the next initCache
			// or pollVideoAd.
			LogPrinter.e("Appcoach", "cache video: 请求数据失败");
		}

	}

	/**
	 * 添加缓存
	 * 
	 * The loader thread and the request callback add while the UI thread reads the slot's list in
	 * pollVideoAd and hasValidCache; all three lock the cache.
	 * 
	 * @param slotId
	 * @param ds
	 */
	private synchronized void addCache(int slotId, VideoAds ds) {
		// A slot that initCache did not register gets a new list here.
		ArrayList<VideoAds> list = slotCaches.get(slotId);
		if (list == null) {
			list = new ArrayList<VideoAds>();
			slotCaches.put(slotId, list);
		}
		list.add(ds);
	}

	/**
	 * 在将广告数据添加到缓存中的同时，还需要将原始的广告数据进行持久化。
	 * 
	 * @param slotId
	 * @param originalData
	 */
	private void saveOriginalData(final int slotId, final String originalData) {

		LogPrinter.i("Appcoach", "cache video: 保存广告数据到本地文件缓存中");
		// Each call starts a new thread; FileWriter overwrites any earlier file for the slot, and
		// write errors are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileWriter writer = null;
				File file = new File(FileUtils.getVideoCachePath(context, slotId));
				try {
					writer = new FileWriter(file);
					writer.write(originalData);
					writer.flush();
				} catch (IOException e) {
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
		}).start();
	}

	/**
	 * 删除缓存文件。
	 * @param slotId
	 */
	private void deleteCacheFile(int slotId) {
		File file = new File(FileUtils.getVideoCachePath(context, slotId));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 本地缓存文件是否过期
	 * @param slotId
	 * @return
	 */
	private boolean isCacheStale(int slotId) {
		boolean stale = false;
		// A missing file, or one last modified more than 86,400,000 ms (one day) ago, is stale;
		// for example, a file written 30 hours ago leads to a new request.
		File file = new File(FileUtils.getVideoCachePath(context, slotId));
		if (!file.exists()) {
			stale = true;
		} else {
			long lastModifyTime = file.lastModified();
			long time = System.currentTimeMillis();
			if (time - lastModifyTime > 24 * 60 * 60 * 1000) {
				stale = true;
			}

		}

		return stale;
	}

	/**
	 * 从缓存文件中读取广告数据，在初始化缓存的时候进行调用。
	 * @param slotId
	 */
	private void loadCacheFromFile(final int slotId) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = new File(FileUtils.getVideoCachePath(context, slotId));
				FileInputStream is = null;
				try {
					is = new FileInputStream(file);
					// The whole file is read at once into a buffer sized by available(), then
					// decoded as UTF-8 and parsed as VAST.
					byte[] data = new byte[is.available()];
					is.read(data);

					String xmlData = new String(data, "UTF-8");

					VastParser parser = new VastParser();
					VideoAds ads = parser.parseVast(xmlData);
					// A null or empty parse result adds nothing; only the first VideoAd gets a
					// derived save path, which matches what pollVideoAd and hasValidCache check.
					if (ads != null && ads.getVideoAd() != null && ads.getVideoAd().size() > 0) {
						VideoAd ad = ads.getVideoAd().get(0);
						if (TextUtils.isEmpty(ad.getSavePath())) {
							ad.setSavePath(FileUtils.getCacheFilePath(context, ad.getVideoUrl()));
						}

						addCache(slotId, ads);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();

	}

	/**
	 * Empty subclass that only passes the context to VideoAdEngine and adds no behaviour.
	 */
	private class VideoAdEngineImpl extends VideoAdEngine {

		protected VideoAdEngineImpl(Context context) {
			super(context);
		}
	}

}
