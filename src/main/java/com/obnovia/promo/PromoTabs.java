/*
 * Hosts the promo screen: a ViewPager with one Promo fragment per entry of PromoManager.CONTENT,
 * with a TabPageIndicator showing the titles. Opening the screen resets PromoManager's counter of
 * newly fetched pages.
 */
package com.obnovia.promo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

public class PromoTabs extends FragmentActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// StrictMode exists only from Gingerbread on, so older systems skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			class OneShotTask implements Runnable {
				@SuppressLint("NewApi")
				public void run() {
					// permitAll lifts StrictMode checks, such as disk and network access, for the
					// main thread from this point on.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
			}

			new OneShotTask().run();
		}

		setContentView(R.layout.simple_tabs);
		FragmentPagerAdapter adapter = new PromoAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Zeroing newCount means later notifications count only pages fetched after this screen
		// opened.
		PromoManager.instance.newCount = 0;
	}

	class PromoAdapter extends FragmentPagerAdapter {
		public PromoAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Promo fragment = new Promo();
			// The tab name must be set before the fragment is shown, because Promo uses it to
			// choose which ids to render.
			fragment.setTabName(PromoManager.CONTENT[position]);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are the CONTENT entries in upper case, e.g. "News" gives "NEWS".
			return PromoManager.CONTENT[position % PromoManager.CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return PromoManager.CONTENT.length;
		}
	}

}
