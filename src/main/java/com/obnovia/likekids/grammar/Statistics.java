/*
 * Keeps right and wrong answer counts per tag in two maps that addLearned and addWrong raise for
 * every tag of a task, and getBest draws a tag at random, leaning toward weak ones. save writes
 * the counts to a SharedPreferences file named after a target language, and load replaces the maps
 * from such a file. loadProgress loads the current language's file and turns the counts into a
 * percent per tense. All state lives in one shared instance, and the methods that touch the counts
 * are synchronized on it.
 */
package com.obnovia.likekids.grammar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Right and wrong answers counted for each tag of the answered tasks, kept per target language
 */
public class Statistics
{
	/**
	 * The language code is appended to this name, so each target language has its own preference
	 * file.
	 */
	private static final String PREFS_NAME = "Statistics_";
	/**
	 * A tag is stored under its prefix, so the tag present becomes learned_present and
	 * wrong_present, and load tells the two maps apart by these prefixes.
	 */
	private static final String KEY_LEARNED = "learned_";
	private static final String KEY_WRONG = "wrong_";

	/**
	 * Created eagerly and always returned by getInstance, so every caller and test shares the same
	 * counts.
	 */
	private static final Statistics mInstance = new Statistics();

	private final Map<String, Integer> mLearned = new HashMap<String, Integer>();
	private final Map<String, Integer> mWrong = new HashMap<String, Integer>();
	/**
	 * A LinkedHashMap keeps the tenses in the order loadProgress puts them, and getProgress shows
	 * them in that order.
	 */
	private final Map<String, Integer> mProgress = new LinkedHashMap<String, Integer>();
	private final Random mRandom = new Random();
	/**
	 * Null until loadProgress has run; isTenseAvailable depends on it.
	 */
	private AssetManager mAssetManager;

	public static Statistics getInstance()
	{
		return mInstance;
	}

	public synchronized void addLearned(final Task task)
	{
		add(mLearned, task);
	}

	public synchronized void addWrong(final Task task)
	{
		add(mWrong, task);
	}

	/**
	 * Every tag of the task gets +1 per call, so a task tagged present and question counts toward
	 * both tags.
	 */
	private static void add(final Map<String, Integer> counts, final Task task)
	{
		for (final String tag : task.getTags())
		{
			counts.put(tag, count(counts, tag) + 1);
		}
	}

	private static int count(final Map<String, Integer> counts, final String tag)
	{
		final Integer count = counts.get(tag);
		// A tag that is absent counts as zero, so callers never handle null.
		return count == null ? 0 : count;
	}

	/**
	 * @return one of <tags>, likelier the fewer right and the more wrong answers it has, times its weight
	 * @param weights
	 *            NULL: all 1
	 */
	public synchronized String getBest(final String[] tags, final Double[] weights)
	{
		// Running sums form a cumulative distribution: chances[i] is the total score of tags 0 to
		// i.
		final double[] chances = new double[tags.length];
		double sum = 0;
		for (int i = 0; i < tags.length; i++)
		{
			final double weight = weights == null || weights[i] == null ? 1.0 : weights[i];
			// The score is weight * (1 + wrong) / (1 + right), and the 1s avoid division by zero.
			// For example, 4 right and 0 wrong gives 1/5, 0 and 0 gives 1, and 0 right and 1 wrong
			// gives 2.
			sum += weight * (1.0 + count(mWrong, tags[i])) / (1.0 + count(mLearned, tags[i]));
			chances[i] = sum;
		}

		// The first running sum above a draw in [0, sum) wins, so with sums 0.2, 1.2 and 3.2 a
		// draw of 1.0 picks the second tag.
		final double choice = mRandom.nextDouble() * sum;
		for (int i = 0; i < tags.length; i++)
		{
			if (choice < chances[i])
			{
				return tags[i];
			}
		}
		// Reached with an empty array, which gives null, or when no sum exceeds the draw, for
		// example when all scores are 0; then the last tag is returned.
		return tags.length == 0 ? null : tags[tags.length - 1];
	}

	private static SharedPreferences getPreferences(final Context context, final String target)
	{
		// A null or empty target selects Loader's current target language, which is how
		// save(context), loadProgress and reset pick their file.
		final String language = target == null || target.length() == 0 ? Loader.getTargetLanguage(context) : target;
		return context.getSharedPreferences(PREFS_NAME + language, Context.MODE_PRIVATE);
	}

	public void save(final Context context)
	{
		save(context, "");
	}

	public synchronized void save(final Context context, final String target)
	{
		// Only tags held in memory are written; the editor is not cleared, so other keys already
		// in the file stay.
		final SharedPreferences.Editor editor = getPreferences(context, target).edit();
		for (final Map.Entry<String, Integer> learned : mLearned.entrySet())
		{
			editor.putInt(KEY_LEARNED + learned.getKey(), learned.getValue());
		}
		for (final Map.Entry<String, Integer> wrong : mWrong.entrySet())
		{
			editor.putInt(KEY_WRONG + wrong.getKey(), wrong.getValue());
		}
		editor.commit();
	}

	public synchronized void load(final Context context, final String target)
	{
		// Clearing first makes the maps mirror the file, so tags missing from it drop to zero.
		mLearned.clear();
		mWrong.clear();
		for (final Map.Entry<String, ?> saved : getPreferences(context, target).getAll().entrySet())
		{
			final String key = saved.getKey();
			if (key.startsWith(KEY_LEARNED))
			{
				// Cutting the prefix gives back the tag; the cast matches the putInt calls in
				// save.
				mLearned.put(key.substring(KEY_LEARNED.length()), (Integer) saved.getValue());
			}
			else if (key.startsWith(KEY_WRONG))
			{
				mWrong.put(key.substring(KEY_WRONG.length()), (Integer) saved.getValue());
			}
		}
	}

	/**
	 * Percent of right answers for each tense of the app, the locked ones too
	 */
	public synchronized void loadProgress(final Context context)
	{
		// Stored before the early return, so isTenseAvailable works even when no tenses are found.
		mAssetManager = context.getAssets();
		load(context, "");
		mProgress.clear();

		final List<Set<String>> tags = Loader.getFilenamesTags(mAssetManager, false);
		if (tags == null || tags.isEmpty())
		{
			return;
		}
		for (final String tense : tags.get(0))
		{
			final int learned = count(mLearned, tense);
			final int answers = learned + count(mWrong, tense);
			// The percent is rounded down, and no answers gives 0 instead of a division by zero.
			// For example, 1 right and 3 wrong gives 1*100/4 = 25.
			mProgress.put(tense, answers == 0 ? 0 : learned * 100 / answers);
		}
	}

	public Map<String, Integer> getProgress()
	{
		// Returns the live map, which the next loadProgress clears and refills.
		return mProgress;
	}

	public boolean isTenseAvailable(final String tense)
	{
		return Loader.isTenseAvailable(mAssetManager, tense);
	}

	/**
	 * @param context
	 *            NULL to clear only the counts in memory
	 */
	public synchronized void reset(final Context context)
	{
		mLearned.clear();
		mWrong.clear();
		// A context also empties the current target language's file; the files of other languages
		// stay.
		if (context != null)
		{
			getPreferences(context, "").edit().clear().commit();
		}
	}
}
