/*
 * Start screen that fills a spinner with the language folders Loader finds and keeps the chosen
 * user language in the "General" preferences. It launches TensesQuizActivity with that language as
 * an extra. onCreate builds mLanguages and a display-name adapter in the same order, and the
 * spinner position indexes both, so the order must match. Each resume rewires the buttons,
 * restores the sound toggle, and registers a promo notifier that onPause removes. It also redraws
 * the statistics table from Statistics progress.
 */
package com.obnovia.likekids.grammar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnovia.promo.PromoManager;
import com.obnovia.promo.PromoManager.IPromoNotifier;
import com.obnovia.promo.PromoTabs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class Main extends Activity implements OnItemSelectedListener
{
	/**
	 * The same key names the intent extra and the stored preference.
	 */
	public static final String TAG_USER_LANGUAGE = "userLanguage";
	private ArrayAdapter<CharSequence> mSpinnerLangAdapter = null;
	private String[] mLanguages = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		UISounds.initialize(getApplicationContext());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Empty text hides the news label until the promo notifier supplies some.
		showNewsNotifications("");

		PromoManager.init(this, Defines.s_market.toString(), getPackageName(), Locale.getDefault().getLanguage());

		mLanguages = Loader.getAvailableLanguages(getAssets());
		// Display names resolve through a string resource named after each language code, falling
		// back to the code itself.
		String[] fullNames = new String[mLanguages.length];
		for (int i = 0; i < fullNames.length; i++)
		{
			fullNames[i] = fullLanguageName(mLanguages[i]);
		}
		mSpinnerLangAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, fullNames);
		mSpinnerLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.spinner_lang);
		spinner.setAdapter(mSpinnerLangAdapter);
		spinner.setOnItemSelectedListener(this);

		// The unlock layout stays hidden until hookUI checks the build.
		findViewById(R.id.layout_unlock).setVisibility(View.GONE);
	}

	protected void onResume()
	{
		super.onResume();
		hookUI();

		// The notifier is registered only between onResume and onPause.
		PromoManager.instance.addNotifier(promoNotifier);

		updateStatistics();
	}

	protected void onPause()
	{
		PromoManager.instance.removeNotifier(promoNotifier);
		super.onPause();

		SharedPreferences.Editor prefs = getSharedPreferences("General", Context.MODE_PRIVATE).edit();
		prefs.commit();
	}

	private boolean isDemo()
	{
		// A package name ending in "free" marks the demo build, which shows the unlock layout.
		return getApplicationContext().getPackageName().endsWith("free");
	}

	private void hookUI()
	{
		final boolean isAds = isDemo();

		final View layout_unlock = findViewById(R.id.layout_unlock);
		layout_unlock.setVisibility(isAds ? View.VISIBLE : View.GONE);

		if (isAds)
		{
			Button button_unlock = (Button) findViewById(R.id.button_unlock);
			button_unlock.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getApplicationContext(), UnlockActivity.class);
					startActivity(intent);
				}
			});
		}

		// The stored "sounds" preference wins; without one, the current state is kept.
		UISounds.enable(getSharedPreferences("General", Context.MODE_PRIVATE).getBoolean("sounds", UISounds.isEnabled()));

		ImageButton aboutButton = (ImageButton) findViewById(R.id.BtnInfo);
		aboutButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAbout();
			}
		});

		final ImageButton snd = (ImageButton) findViewById(R.id.cbSound);
		snd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final boolean sndEnabled = UISounds.isEnabled();
				UISounds.enable(!sndEnabled);
				getSharedPreferences("General", Context.MODE_PRIVATE).edit().putBoolean("sounds", UISounds.isEnabled()).commit();
				snd.setImageResource(UISounds.isEnabled() ? R.drawable.snd_icon_on_normal
						: R.drawable.snd_icon_off_normal);
			}
		});
		snd.setImageResource(UISounds.isEnabled() ? R.drawable.snd_icon_on_normal : R.drawable.snd_icon_off_normal);

		Button continueButton = (Button) findViewById(R.id.BtnContinue);
		continueButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), TensesQuizActivity.class);
				intent.putExtra(TAG_USER_LANGUAGE, getSelectedLanguage());
				startActivity(intent);
			}
		});

		// The language is chosen in order: the stored choice, then the locale default, then the
		// first available folder.
		String userLang = getSharedPreferences("General", Context.MODE_PRIVATE).getString(
				TAG_USER_LANGUAGE, "");

		if (userLang.length() == 0)
		{
			userLang = Loader.getDefaultUserLanguage();
		}
		if (!Arrays.asList(mLanguages).contains(userLang))
		{
			userLang = mLanguages[0];
		}
		// The adapter holds display names, so the position is found by the full name, not the
		// code.
		int userLangPos = mSpinnerLangAdapter.getPosition(fullLanguageName(userLang));
		Spinner spinner = (Spinner) findViewById(R.id.spinner_lang);
		spinner.setSelection(userLangPos);

		// The choice is saved at once. onItemSelected saves it again when the spinner reports the
		// selection.
		saveLanguageSelection();
	}

	String fullLanguageName(String lang)
	{
		// getIdentifier returns 0 when no such resource exists, and the code itself is shown
		// instead.
		int id = getResources().getIdentifier(lang, "string", this.getApplicationContext().getPackageName());
		return id != 0 ? getString(id) : lang;
	}

	private final IPromoNotifier promoNotifier = new IPromoNotifier()
	{
		@Override
		public void showNotification(final String news)
		{
			// Notifications may come from another thread, so the label update is posted to the UI
			// thread, where views must be changed.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showNewsNotifications(news);
				}
			});
		}
	};

	public void showNewsNotifications(String txt)
	{
		TextView lblNotify = (TextView) findViewById(R.id.lbl_notify);
		lblNotify.setText(txt);
		lblNotify.setVisibility(txt.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private void showAbout()
	{
		startActivity(new Intent(getApplicationContext(), PromoTabs.class));
		showNewsNotifications("");
	}

	private int progressValue(int percent, int starsInBar)
	{
		// Maps 1–100 percent onto 1..stars and keeps 0 for 0 percent. With 5 stars, 50% gives 4 ×
		// 0.5 + 1 = 3, 1% gives 1, and 100% gives 5.
		return percent == 0 ? 0 : (int) (((starsInBar - 1) * (percent / 100.0)) + 1.0);
	}

	private void updateStatistics()
	{
		TableLayout table = (TableLayout) findViewById(R.id.statsTable);

		// Progress is reloaded on every resume, so results from a finished quiz show up.
		Statistics.getInstance().loadProgress(this);

		int nRows = 0;

		final Map<String, Integer> progress = Statistics.getInstance().getProgress();
		if (progress != null)
		{
			final Iterator<Entry<String, Integer>> it = progress.entrySet().iterator();

			// Only as many entries are shown as the layout has rows, in the map's iteration order.
			while (it.hasNext() && nRows < table.getChildCount())
			{
				Entry<String, Integer> pair = it.next();

				final boolean isTenseAvailable = Statistics.getInstance().isTenseAvailable(pair.getKey());

				TableRow row = (TableRow) table.getChildAt(nRows);

				for (int j = 0; j < row.getChildCount(); j++)
				{
					View view = row.getChildAt(j);
					if (j == 0 && view instanceof TextView)
					{
						TextView tenseName = (TextView) view;
						final int fullNameId = getResources().getIdentifier(pair.getKey(), "string", getPackageName());
						final String tenseFullName = fullNameId == 0 ? pair.getKey() : getResources().getString(fullNameId);
						tenseName.setText(tenseFullName);
						tenseName.setTextColor(getResources().getColor(isTenseAvailable ? R.color.statistics_color
								: R.color.statistics_color_na));
					}
					if (view instanceof RatingBar)
					{
						RatingBar ratingBar = (RatingBar) view;
						// An unavailable tense keeps its row with a greyed name. Its bar turns
						// INVISIBLE, so the columns stay aligned.
						if (isTenseAvailable)
						{
							ratingBar.setRating(progressValue(pair.getValue(), ratingBar.getNumStars()));
							ratingBar.setVisibility(View.VISIBLE);
						}
						else
						{
							ratingBar.setVisibility(View.INVISIBLE);
						}
					}
				}

				row.setVisibility(View.VISIBLE);

				nRows++;
			}
		}

		// Rows left without a progress entry are removed from the layout.
		for (int i = nRows; i < table.getChildCount(); i++)
		{
			table.getChildAt(i).setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		saveLanguageSelection();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	private void saveLanguageSelection()
	{
		SharedPreferences prefs = getSharedPreferences("General", Context.MODE_PRIVATE);
		prefs.edit().putString(TAG_USER_LANGUAGE, getSelectedLanguage()).commit();
	}

	private String getSelectedLanguage()
	{
		Spinner spinner = (Spinner) findViewById(R.id.spinner_lang);
		final int pos = spinner.getSelectedItemPosition();
		// The spinner position indexes mLanguages directly, because the adapter was built in the
		// same order.
		return mLanguages[pos];
	}
}
