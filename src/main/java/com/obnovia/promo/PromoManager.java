/*
 * Keeps a process-wide cache of promo HTML pages keyed by id, each paired with its type, plus
 * type_ids, which lists the ids for each type in server order. init resets this state and calls
 * getNews. getNews first fills the cache from a private file or a bundled asset, then starts a
 * timer that retries downloadNews every ten seconds until one list request succeeds. A successful
 * download rebuilds type_ids, prunes and refills the cache, writes it back with saveNews and tells
 * registered notifiers the running count of newly fetched pages. Promo fragments read htmlCache
 * and type_ids directly, so both maps are shared between the timer thread and the UI thread.
 */
package com.obnovia.promo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.obnovia.net.HttpReq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PromoManager {

	public static final String OFFER = "offers";
	private static final String NEWS_HTMLS = "newsHtmls";

	/**
	 * Tab titles in pager order; lowercased, they are the type keys that Promo looks up.
	 */
	public static final String[] CONTENT = new String[] { "News", "Apps", "About" };

	final static String sBaseUrl = "http://pages.example/get_pages.php/";
	final static String sGetListUrlByTags = sBaseUrl + "?appOS=%s&appPack=%s&appLang=%s";
	final static String sGetListUrl = sBaseUrl + "?appCode=%s";
	final static String sGetDataUrl = "http://pages.example/get_page.php/?page_id=%s&pack=%s";

	public static final PromoManager instance = new PromoManager();

	public static final Map<String, Pair<String, String>> htmlCache = new HashMap<String, Pair<String, String>>();
	public static final Map<String, List<String>> type_ids = new HashMap<String, List<String>>();

	private Activity app;
	private ConnectivityManager mConnectivityManager;
	private boolean mIsConnected;
	private boolean mIsCellularConnection;
	/**
	 * True only when the last network check found a connected network that is not counted as
	 * cellular.
	 */
	public boolean isWiFi() {
		return mIsConnected && !mIsCellularConnection;
	}

	private Set<IPromoNotifier> notifiers = new HashSet<IPromoNotifier>();

	public int newCount = 0;

	/**
	 * Set when a list download begins; it is cleared only when the list request fails or init
	 * runs, so at most one successful download happens per init.
	 */
	static boolean loadStarted = false;

	private String appId;
	private String mAppType;
	private String mAppPackage;
	private String mAppLang;
	
	Timer mTimer;

	/**
	 * With a null appId, downloadNews builds the tag-based list URL from these three values
	 * instead of the appCode URL.
	 */
	public static void init(Activity app, String appType, String appPackage, String appLang) {
		PromoManager.init(app, null);
		instance.mAppType = appType;
		instance.mAppPackage = appPackage;
		instance.mAppLang = appLang;
	}

	public static void init(Activity app, String appId) {
		instance.app = app;
		instance.appId = appId;
		// Emptying type_ids makes loadNews rebuild the id lists from the stored pages.
		type_ids.clear();
		loadStarted = false;

		instance.getNews();
	}

	private static String getData(final String id) {
		String url = String.format(sGetDataUrl, id, instance.mAppPackage);
		HttpReq.Response res = HttpReq.sendGet(url);
		if (res == null || 200 != res.code) {
			return null;
		}
		return res.response;
	}

	public boolean removeNotifier(IPromoNotifier notifier) {
		return notifiers.remove(notifier);
	}

	public void addNotifier(IPromoNotifier notifier) {
		notifiers.add(notifier);
	}

	/**
	 * Writes the entry count, then for each entry the id and the type as modified UTF-8, then the
	 * HTML as a length-prefixed byte array in the platform default charset; loadNews reads exactly
	 * this layout.
	 */
	public void saveNews() {
		try {
			FileOutputStream fos = app.openFileOutput(NEWS_HTMLS, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(htmlCache.size());
			for (Map.Entry<String, Pair<String, String>> s : htmlCache.entrySet()) {
				dos.writeUTF(s.getKey());

				Pair<String, String> f = s.getValue();
				dos.writeUTF(f.first);

				byte[] bytes = f.second.getBytes();
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			dos.flush();
			dos.close();
			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void loadNews() {
		// Id lists are rebuilt from stored pages only when none exist yet, so ids already placed
		// there are not added twice.
		boolean fillTypeIds = type_ids.isEmpty();

		htmlCache.clear();

		InputStream fis = null;
		try {
			// A copy in private storage, written by saveNews, takes precedence; otherwise the
			// asset embed_news, in the same layout, seeds the cache.
			Boolean hasLocal = app.getFileStreamPath(NEWS_HTMLS).exists();
			if (hasLocal) {
				fis = app.openFileInput(NEWS_HTMLS);
			} else {
				fis = app.getAssets().open("embed_news");
			}
			DataInputStream dis = new DataInputStream(fis);
			int size = dis.readInt();
			for (int i = 0; i < size; ++i) {
				String newsId = dis.readUTF();
				String type = dis.readUTF();

				int count = dis.readInt();
				byte[] b = new byte[count];
				dis.readFully(b);
				String html = new String(b);

				htmlCache.put(newsId, new Pair<String, String>(type, html));

				if (fillTypeIds) {
					addTypeId(type, newsId);
				}
			}
			dis.close();
			fis.close();
		} catch (IOException ioe) {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void getNews() {
		loadNews();
		
		// Cancelling any previous timer stops repeated init calls from starting several polling
		// loops.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					PromoManager.this.downloadNews();
					updateNotify();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, 1000, 10*1000);
	}
	
	private void updateNetworkState() {
		try {
			if (mConnectivityManager == null) {
				mConnectivityManager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			final NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
			if (ni != null) {
				mIsConnected = ni.isConnected();
				// Bluetooth, Ethernet and Wi-Fi count as non-cellular and every other type as
				// cellular, so canLoad declines mobile data; with no active network, mIsConnected
				// becomes false, which alone makes isWiFi false.
				switch (ni.getType()) {
					case ConnectivityManager.TYPE_BLUETOOTH:
					case ConnectivityManager.TYPE_ETHERNET:
					case ConnectivityManager.TYPE_WIFI:
						mIsCellularConnection = false;
						break;

					default:
						mIsCellularConnection = true;
						break;
				}
			} else {
				mIsConnected = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean canLoad() {
		updateNetworkState();
		return isWiFi();
	}
	
	/**
	 * Returns the running newCount after a successful list fetch; it returns -1 when a download
	 * already succeeded, there is no suitable connection or the list request failed.
	 */
	public int downloadNews() {
		if (!loadStarted && canLoad()) {
			loadStarted = true;
			String url;
			if (appId != null) {
				url = String.format(sGetListUrl, appId);
			} else {
				url = String.format(sGetListUrlByTags, mAppType, mAppPackage, mAppLang);
			}
			HttpReq.Response res = HttpReq.sendGet(url);
			if (res == null || 200 != res.code) {
				loadStarted = false;
				return -1;
			}
			// this is OK cancel timer
			mTimer.cancel();
			mTimer.purge();
			
			// The body alternates type and id separated by commas, e.g. "news,5,apps,7\n" becomes
			// [news, 5, apps, 7].
			String[] newsIds = res.response.replace("\n", "").split(",");

			Set<String> newN = new HashSet<String>(Arrays.asList(newsIds));
			// remove deprecated news
			for (String s : new ArrayList<String>(htmlCache.keySet())) {
				// Looping over a copy of the key set allows removal inside the loop.
				if (!newN.contains(s)) {
					htmlCache.remove(s);
				}
			}

			type_ids.clear();

			// Elements are read two at a time and an unpaired trailing element is ignored, so
			// [news, 5, apps, 7] gives news → [5] and apps → [7].
			for (int i = 0; i + 1 < newsIds.length; i += 2) {
				String type = newsIds[i];
				String id = newsIds[i + 1];

				addTypeId(type, id);
			}

			for (Map.Entry<String, List<String>> ids : type_ids.entrySet()) {
				for (String id : ids.getValue()) {
					// Only uncached ids are fetched, one GET each; an id whose fetch fails stays
					// out of the cache, and Promo then skips it.
					if (!htmlCache.containsKey(id)) {
						String data = getData(id);
						if (data != null) {
							htmlCache.put(id, new Pair<String, String>(ids.getKey(), data));
							newCount++;
							// Notifiers are told after each new page, so open tabs fill in as
							// pages arrive.
							updateNotify();
						} else {
							System.out.println("null " + id);
						}
					}
				}
			}
			saveNews();
			return newCount;
		}
		return -1;
	}

	private void addTypeId(String type, String id) {
		List<String> li = type_ids.get(type);
		if (li == null) {
			type_ids.put(type, li = new ArrayList<String>());
		}
		li.add(id);
	}

	private void updateNotify() {
		// Nothing is sent until at least one new page has been fetched since newCount was last
		// reset.
		if (newCount > 0) {
			for (IPromoNotifier n : notifiers) {
				if (n != null) {
					n.showNotification("" + newCount);
				}
			}
		}
	}

	public interface IPromoNotifier {
		public void showNotification(String text);
	}

}
