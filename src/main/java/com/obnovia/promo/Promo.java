/*
 * Shows one promo tab as an HTML page in a WebView built in code. The page is the raw header
 * resource, then the cached HTML fragment of each id that PromoManager.type_ids lists under the
 * lowercased tab name, then the raw footer. While visible, the fragment registers its notifier
 * with PromoManager and removes it in onPause. PromoManager calls the notifier from its timer
 * thread whenever new pages arrive, and the notifier rebuilds the page on the UI thread. The pager
 * adapter sets the tab name before display, and the name is kept across recreation in the saved
 * state.
 */
package com.obnovia.promo;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Promo extends Fragment {

	private static final String KEY_CONTENT = "PromoFragment:Content";
	private static final int WEB_VEW_ID = 123;

	/**
	 * PromoManager calls this from its timer thread, so the rebuild is posted to the UI thread;
	 * the view check skips the rebuild when the fragment currently has no view.
	 */
	final PromoManager.IPromoNotifier notifier = new PromoManager.IPromoNotifier() {

		public void showNotification(final String text) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Promo.this.getView() != null) {
						WebView vv = (WebView) Promo.this.getView().findViewById(WEB_VEW_ID);
						UpdateList(vv);
					}
				}
			});
		}

	};
	String mTabName = "";

	String mHeader = "";
	String mFooter = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// readLines drops line breaks, so header and footer become single-line strings; if a read
		// fails, they keep whatever was read before the failure.
		StringBuilder header = new StringBuilder();
		StringBuilder footer = new StringBuilder();
		readLines(getResources().openRawResource(R.raw.header), header);
		readLines(getResources().openRawResource(R.raw.footer), footer);
		mHeader = header.toString();
		mFooter = footer.toString();
	}

	private WebView createView(LinearLayout layout) {
		WebView web = new WebView(getActivity());
		// The fixed id lets the notifier and onResume find this WebView again through
		// findViewById.
		web.setId(WEB_VEW_ID);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		layout.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(lp);
		layout.addView(web);
		return web;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the tab name written in onSaveInstanceState; without it a recreated tab would
		// have an empty name and show only the header and footer.
		if (savedInstanceState != null) {
			String content = savedInstanceState.getString(KEY_CONTENT);
			if (content != null) {
				mTabName = content;
			}
		}

		LinearLayout layout = new LinearLayout(getActivity());
		WebView vv = createView(layout);
		UpdateList(vv);
		PromoManager.instance.addNotifier(notifier);
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mTabName);

	}

	public String getTabName() {
		return mTabName;
	}

	public void setTabName(String text) {
		mTabName = text;
	}

	private static final String ENCODING = "utf-8";
	private static final String MIME_TYPE = "text/html";
	private static final String AUTHORITY = "file:///android_asset/";

	void UpdateList(WebView vv) {
		if (vv != null) {
			StringBuilder b = new StringBuilder();
			b.append(mHeader);

			// A tab name such as "News" becomes the type key "news" used in type_ids.
			String tagName = mTabName.toLowerCase();

			List<String> ids = PromoManager.type_ids.get(tagName);
			// For the news tab a new list is built with offer ids first and news ids after, e.g.
			// offers [3] and news [5, 8] give [3, 5, 8]; building a copy leaves the shared lists
			// in type_ids unchanged.
			if ("news".equals(tagName)) { // the news tab also shows offers
				List<String> offerIds = PromoManager.type_ids.get(PromoManager.OFFER);
				List<String> ps;
				if (offerIds == null) {
					ps = new ArrayList<String>();
				} else {
					ps = new ArrayList<String>(offerIds);
				}
				if (ids != null) {
					ps.addAll(ids);
				}
				ids = ps;
			}

			if (ids != null) {
				for (String id : ids) {
					Pair<String, String> htmlCache = PromoManager.htmlCache.get(id);
					// Ids whose HTML has not been cached yet are skipped, so the page shows only
					// items already downloaded.
					if (htmlCache != null) {
						b.append(htmlCache.second);
					}
				}
			}

			b.append(mFooter);

			// The asset base URL makes relative links and images in the HTML resolve to files
			// under the app's assets.
			vv.loadDataWithBaseURL(AUTHORITY, b.toString(), MIME_TYPE, ENCODING, null);
		}
	}

	@Override
	public void onPause() {
		PromoManager.instance.removeNotifier(notifier);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		WebView vv = (WebView) getView().findViewById(WEB_VEW_ID);
		if (vv == null) {
			LinearLayout layout = new LinearLayout(getActivity());
			vv = createView(layout);
		}
		UpdateList(vv);
		// Adding the same notifier again has no effect because PromoManager keeps notifiers in a
		// set.
		PromoManager.instance.addNotifier(notifier);
	}

	private static boolean readLines(InputStream is, StringBuilder b) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				b.append(strLine);
			}
			br.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
