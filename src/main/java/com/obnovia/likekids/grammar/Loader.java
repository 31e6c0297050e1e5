/*
 * Loads the grammar quiz data from the app assets into static state shared by all callers. That
 * state holds two word lists, word-index arrays read from binary tense files, and tasks grouped
 * under a four-part tag key. loadTest must run before any getter returns data. It rebuilds
 * mLoadedTasks, mTags and mWeights unless a non-empty task map already exists for the user
 * language last stored in shared preferences. Tense file names carry the tense, the sentence type
 * and an optional one-digit weight, separated by underscores; filename2tags decodes them. Each
 * tense is read twice, a localized copy from the user-language folder and the translated copy from
 * the root, and the phrases are paired by position.
 */
package com.obnovia.likekids.grammar;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Loader
{
	private final static int FLAG_TASK_HAS_TAGS = 0x01;

	private final static String TENSE_FILE_EXT = ".bin";

	/**
	 * Each key is [base tense, sentence type, number, person]. loadTest stores a copy for every
	 * new key, so reusing its lookup list never alters keys already in the map.
	 */
	private static Map<List<String>/* tags */, List<Task>> mLoadedTasks;
	/**
	 * Index 0 holds base tenses and index 1 holds sentence types, both taken from file names.
	 * Indexes 2 and 3 gain the number and person tags found in the phrase data during loadTest.
	 */
	private static List<Set<String>> mTags; /* tags used in tenses */
	/**
	 * The key joins the base tag and the type tag. For example, "2_past_q.bin" is stored as
	 * "pastQuestion" with weight 2.0.
	 */
	private static Map<String/* "tense""n/q" */, Double> mWeights;
	private static boolean mIsLoaded = false;

	/* Tags */
	final public static String TAG_TYPE_STATEMENT = "Statement";
	final public static String TAG_TYPE_QUESTION = "Question";
	final public static String TAG_TYPE_NEGATE = "Negate";
	private final static String TAG_NUMBER_SINGULAR = "Singular";
	private final static String TAG_NUMBER_PLURAL = "Plural";
	private final static String TAG_PERSON_FIRST = "First";
	private final static String TAG_PERSON_SECOND = "Second";
	private final static String TAG_PERSON_THIRD = "Third";

	private final static String TAG_PREV_USER_LANG = "PrevUserLanguage";

	private final static String WORDS_FILE = "words.txt";
	private final static String ATTACHEMENTS_DELIMETER = "|";

	public synchronized static boolean loadTest(final Context context, final AssetManager assetManager, final String targetLanguage, final String shortUserLang)
	{
		mIsLoaded = false;
		// Only the first two characters are kept, so "en_US" becomes "en". This is the form stored
		// in preferences and compared by isLoaded.
		final String userLang = shortUserLang.length() > 2 ? shortUserLang.substring(0, 2) : shortUserLang;

		final String prevUserLang = context.getSharedPreferences("General", Context.MODE_PRIVATE).getString(TAG_PREV_USER_LANG, "");
		if (prevUserLang.length() > 0)
		{
			// The cache is dropped only when a language was stored before and differs from this
			// one. The language is stored below in every case, even if loading later fails.
			if (!prevUserLang.equals(userLang))
			{
				mLoadedTasks = null;
			}
		}
		context.getSharedPreferences("General", Context.MODE_PRIVATE).edit().putString(TAG_PREV_USER_LANG, userLang).commit();

		// The early return compares only the user language, not targetLanguage.
		if (mLoadedTasks != null && !mLoadedTasks.isEmpty())
		{
			mIsLoaded = true;
			return true;
		}

		/* Full reset */
		loadWords(assetManager, userLang, targetLanguage);
		if (mLoadedTasks == null)
		{
			mLoadedTasks = new HashMap<List<String>, List<Task>>();
		}

		mLoadedTasks.clear();

		if (mWeights == null)
		{
			mWeights = new HashMap<String, Double>();
		}
		mWeights.clear();

		// Returning false here leaves mIsLoaded false, with the task and weight maps already
		// emptied.
		final String[] tenses = getTenseFiles(assetManager, true);
		if (tenses == null)
		{
			return false;
		}
		mTags = getFilenamesTags(assetManager, true);
		if (mTags == null)
		{
			return false;
		}

		/* In case we have less tags in mTags than expected, add empty tag sets */
		while (mTags.size() < 4)
		{
			mTags.add(new TreeSet<String>());
		}

		// This is a reusable lookup key with one slot per tag set, so at least four slots. The
		// slots are overwritten for every phrase before each lookup.
		final List<String> taskTags = new ArrayList<String>();
		int i;
		for (i = 0; i < mTags.size(); i++)
		{
			taskTags.add(null);
		}

		final List<List<String>> tags = new ArrayList<List<String>>();
		final List<short[]> wordsSource = new ArrayList<short[]>();
		final List<short[]> wordsTranslated = new ArrayList<short[]>();
		for (final String tense : tenses)
		{
			if (tense == null)
			{
				continue;
			}

			// A one-element array lets filename2tags hand back the weight. Files without a digit
			// keep 1.0, and a digit of 0 is raised to 1.0.
			final double[] weight = { 1.0 };
			final String[] nameTags = filename2tags(tense, weight);
			if (nameTags == null)
			{
				continue;
			}
			if (weight[0] < 1)
			{
				weight[0] = 1.0;
			}
			mWeights.put(concat(nameTags), weight[0]);

			/* Load localized sources */
			loadPhrases(assetManager, "tenses/" + userLang + "/" + getUnweightetFileName(tense), wordsSource, null);
			// Only the translated file's tags are kept. loadPhrases clears both lists first, so
			// they hold this tense alone.
			loadPhrases(assetManager, "tenses/" + tense, wordsTranslated, tags);

			// The mismatch is only printed; pairing continues over the shorter list.
			if (wordsSource.size() != wordsTranslated.size())
			{
				System.out.print("sources count != translated count");
			}

			final int phrases = wordsSource.size() > wordsTranslated.size() ? wordsTranslated.size() : wordsSource.size();
			for (i = 0; i < phrases; i++)
			{
				// Each tag entry holds number then person. Either may be null when its byte code
				// is not one that getNumber or getPerson recognise.
				if (tags.get(i).size() >= 2)
				{
					/* Base markers: tense and statement/question/negation */
					taskTags.set(0, nameTags[0]);
					taskTags.set(1, nameTags[1]);
					/* person number..., language independent */
					for (int j = 0; j < 2; j++)
					{
						// The phrase's number and person fill key slots 2 and 3, and are also
						// collected into mTags sets 2 and 3.
						taskTags.set(j + 2, tags.get(i).get(j));
						mTags.get(j + 2).add(tags.get(i).get(j));
					}

					List<String> newTaskTags;
					// Looking up with the mutable list works because list equality and hashing
					// compare elements.
					if (!mLoadedTasks.containsKey(taskTags))
					{
						newTaskTags = new ArrayList<String>(taskTags);
						mLoadedTasks.put(newTaskTags, new ArrayList<Task>());
					}
					else
					{
						// Reuses the key list held by the group's first task, so all tasks in a
						// group share one tags list. The group is never empty, because a task is
						// added right after put.
						newTaskTags = mLoadedTasks.get(taskTags).get(0).getTags();
					}

					final Task task = new Task(wordsSource.get(i), wordsTranslated.get(i), newTaskTags);
					mLoadedTasks.get(taskTags).add(task);
				}
			}
		}

		mIsLoaded = true;
		return true;
	}

	/**
	 * Joins the parts with no separator, so {"past", "Question"} gives "pastQuestion". The weight
	 * getters rebuild keys the same way.
	 */
	private static String concat(String[] strings)
	{
		StringBuilder builder = new StringBuilder();
		for (String s : strings)
		{
			builder.append(s);
		}
		return builder.toString();
	}

	/**
	 * Get tense filename without weight information
	 */
	private static String getUnweightetFileName(final String tenseFile)
	{
		// Only a one-character prefix counts. "2_past.bin" becomes "past.bin", while "10_past.bin"
		// stays unchanged.
		if (tenseFile != null && tenseFile.length() >= 3)
		{
			if (tenseFile.charAt(1) == '_')
			{
				return tenseFile.substring(2);
			}
		}
		return tenseFile;
	}

	/**
	 * 
	 * @param skipEmpty
	 *            NULL for files of 3 bytes or less
	 */
	public static String[] getTenseFiles(final AssetManager assetManager, final boolean skipEmpty)
	{
		try
		{
			// The listing mixes tense files with two-letter language folders. Rejected entries are
			// set to null rather than removed, so callers must skip nulls.
			final String[] tenses = assetManager.list("tenses");

			for (int i = 0; i < tenses.length; i++)
			{
				if (tenses[i].length() <= 2 || WORDS_FILE.equals(tenses[i]))
				{
					/* Other possible languages */
					tenses[i] = null;
					continue;
				}
				if (skipEmpty)
				{
					if (isAssetEmpty(assetManager, "tenses/" + tenses[i]))
					{
						tenses[i] = null;
					}
				}
			}
			return tenses;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @param tense (with or without .bin extension)
	 */
	public static boolean isTenseAvailable(final AssetManager assetManager, String tense)
	{
		// A bare name such as "past" is checked as "past.bin".
		if (!tense.endsWith(TENSE_FILE_EXT))
		{
			tense += TENSE_FILE_EXT;
		}
		return !isAssetEmpty(assetManager, "tenses/" + tense);
	}

	/**
	 * Get tags lists used in tenses files names (!!!NOT used in tense contents!!!)
	 * 
	 * @param skipEmpty
	 *            Do not add tags from files of 3 bytes or less
	 */
	public static List<Set<String>> getFilenamesTags(final AssetManager assetManager, final boolean skipEmpty)
	{
		final String[] tenses = getTenseFiles(assetManager, skipEmpty);
		if (tenses == null)
		{
			return null;
		}

		final List<Set<String>> tags = new ArrayList<Set<String>>();
		for (final String tense : tenses)
		{
			// Null entries give null tags and are skipped. The result has base tenses at index 0
			// and sentence types at index 1.
			final String[] nameTags = filename2tags(tense, null);
			for (int i = 0; nameTags != null && i < nameTags.length; i++)
			{
				if (i >= tags.size())
				{
					tags.add(new TreeSet<String>());
				}
				tags.get(i).add(nameTags[i]);
			}
		}
		return tags;
	}

	/**
	 * @return TRUE if <file> has <= 3 bytes
	 */
	private static boolean isAssetEmpty(final AssetManager assetManager, final String file)
	{
		try
		{
			final InputStream is = assetManager.open(file);
			// available() serves as the size. A failed open counts as empty, and so does anything
			// under the four bytes of the phrase file header.
			final int bytesCount = is.available();
			is.close();
			return bytesCount <= 3;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public static void reset()
	{
		// Emptying the map, rather than nulling it, is enough to send the next loadTest past its
		// early return, which needs a non-empty map.
		mLoadedTasks.clear();
		Statistics.getInstance().reset(null);
	}

	/**
	 * Check if test for specified user language is loaded
	 * @param shortUserLang
	 *            Example: "ru"
	 */
	public static boolean isLoaded(final Context context, final String shortUserLang)
	{
		// True only after a successful loadTest. The caller should pass the two-letter form,
		// because that is what loadTest stores.
		if (!mIsLoaded)
		{
			return false;
		}
		String prevUserLang = context.getSharedPreferences("General", Context.MODE_PRIVATE).getString(TAG_PREV_USER_LANG, "");
		return prevUserLang.equals(shortUserLang);
	}

	public static Map<List<String>, List<Task>> getLoadedTasks()
	{
		return mLoadedTasks;
	}

	private static List<String> loadFromFile(final AssetManager assetManager, final List<String> result, final String filename)
	{
		try
		{
			final BufferedReader bReader = new BufferedReader(new UnicodeReader(assetManager.open(filename), null));

			String line;
			// The list is cleared only once the asset has opened. Each line is trimmed.
			result.clear();
			while ((line = bReader.readLine()) != null)
			{
				result.add(line.trim());
			}
			bReader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	private static String getNumber(char toParse)
	{
		String result = null;
		switch (toParse)
		{
			// 'S' maps to Singular and 'P' to Plural; any other code gives null.
			case 'S':
				result = TAG_NUMBER_SINGULAR;
				break;
			case 'P':
				result = TAG_NUMBER_PLURAL;
				break;
			default:
				break;
		}
		return result;
	}

	private static String getNumber(String toParse)
	{
		// Only the first character is read, and an empty string gives null.
		return toParse.length() > 0 ? getNumber(toParse.charAt(0)) : null;
	}

	private static String getPerson(char toParse)
	{
		String result = null;
		switch (toParse)
		{
			// '1', '2' and '3' map to the persons; any other code gives null.
			case '1':
				result = TAG_PERSON_FIRST;
				break;
			case '2':
				result = TAG_PERSON_SECOND;
				break;
			case '3':
				result = TAG_PERSON_THIRD;
				break;
			default:
				break;
		}
		return result;
	}

	private static String getPerson(String toParse)
	{
		return toParse.length() > 0 ? getPerson(toParse.charAt(0)) : null;
	}

	/**
	 * 
	 * @param weight
	 *            NULL to prevent weight loading, one element array to load
	 * @return [0] - base tag, [1] - question/statement/negation tag; Statement tag - if tense has no "n" or "q" parameter
	 */
	public static String[] filename2tags(final String filename, double[] weight)
	{
		if (filename == null || filename.length() == 0)
		{
			return null;
		}
		// The extension is removed and the rest is split on '_'. "2_past_q.bin" becomes ["2",
		// "past", "q"], which gives weight 2, base "past" and type Question. Later tokens
		// overwrite earlier base and type values.
		final String[] nameTags = filename.replace(TENSE_FILE_EXT, "").split("_");
		String type = null;
		String base = null;
		for (String nameTag : nameTags)
		{
			if (nameTag.equals("q"))
			{
				type = TAG_TYPE_QUESTION;
			}
			else if (nameTag.equals("n"))
			{
				type = TAG_TYPE_NEGATE;
			}
			else if (nameTag.length() == 1)
			{
				// A single non-numeric character, other than q or n, is taken as the base tense.
				try
				{
					final double w = Double.parseDouble(nameTag);
					if (weight != null)
					{
						weight[0] = w;
					}
				}
				catch (NumberFormatException e)
				{
					base = nameTag;
				}
			}
			else
			{
				base = nameTag;
			}
		}

		if (type == null)
		{
			type = TAG_TYPE_STATEMENT;
		}

		return new String[] { base, type };
	}

	/**
	 * @param tenses
	 *            basic tenses (without question/statemet/negation)
	 */
	public static Double[] getTensesWeights(final String[] tenses)
	{
		if (mWeights == null)
		{
			return null;
		}

		final List<Double> weights = new ArrayList<Double>();

		for (final String tense : tenses)
		{
			// The statement variant's weight stands for the whole tense. Unknown tenses get 1.0,
			// and the result is null until loadTest has created the map.
			final String fullTense = tense + TAG_TYPE_STATEMENT;
			if (mWeights.containsKey(fullTense))
			{
				weights.add(mWeights.get(fullTense));
			}
			else
			{
				weights.add(1.0);
			}
		}
		return weights.toArray(new Double[0]);
	}

	static Double[] getTenseTypeWeights(final String tense, final String[] types)
	{
		if (mWeights == null)
		{
			return null;
		}

		final List<Double> weights = new ArrayList<Double>();

		for (final String type : types)
		{
			// Tense "past" with types {"Statement", "Question"} looks up "pastStatement" and
			// "pastQuestion". The result runs parallel to types.
			final String fullTense = tense + type;
			if (mWeights.containsKey(fullTense))
			{
				weights.add(mWeights.get(fullTense));
			}
			else
			{
				weights.add(1.0);
			}
		}
		return weights.toArray(new Double[0]);
	}

	private static boolean taskPhrase2tags(final String phrase, String[] tags)
	{
		int firstDelim = phrase.indexOf(ATTACHEMENTS_DELIMETER);
		if (-1 == firstDelim)
		{
			return false;
		}

		final String tagNumber = getNumber(phrase.substring(0, firstDelim));
		if (tagNumber == null)
		{
			return false;
		}

		int lastDelim = phrase.lastIndexOf(ATTACHEMENTS_DELIMETER);
		if (firstDelim == lastDelim)
		{
			return false;
		}

		final String tagPerson = getPerson(phrase.substring(firstDelim + 1, lastDelim));
		if (tagPerson == null)
		{
			return false;
		}

		tags[0] = tagNumber;
		tags[1] = tagPerson;

		return true;
	}

	public static List<Set<String>> getTags()
	{
		return mTags;
	}

	public static String[] getAvailableLanguages(AssetManager assetManager)
	{
		List<String> languages = new ArrayList<String>();
		try
		{
			String[] files = assetManager.list("tenses");
			for (int i = 0; i < files.length; i++)
			{
				// The two-letter entries are the language folders that getTenseFiles filters out.
				if (files[i].length() == 2)
				{
					languages.add(files[i]);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		String[] array = new String[languages.size()];
		return languages.toArray(array);
	}

	/**
	 * Get language of tests the user learns, taken from the package name
	 */
	public static String getTargetLanguage(Context ctx)
	{
		final Context appContext = ctx.getApplicationContext();
		String packageName = appContext.getPackageName();

		// Removes "free" and "mem" anywhere in the package name, then keeps the last dotted
		// segment. For example, "x.y.defree" gives "de".
		packageName = packageName.replace("free", "");
		packageName = packageName.replace("mem", "");

		return packageName.substring(packageName.lastIndexOf(".") + 1);
	}

	public static String getDefaultUserLanguage()
	{
		String lang = Locale.getDefault().getLanguage();
		// Keeps the last two characters of the locale's language code.
		return lang.substring(lang.length() - 2, lang.length());
	}

	/**
	 * Both lists are filled line by line with trimmed text: the source from the user-language
	 * folder, the translation from the tenses root.
	 */
	private static List<String> mWordsSource;
	private static List<String> mWordsTranslated;

	private static void loadWords(final AssetManager assetManager, final String forUserLanguage, final String target)
	{
		if (mWordsSource == null)
		{
			mWordsSource = new ArrayList<String>();
		}
		// Both lists are cleared before reading, so a failed read leaves them empty.
		mWordsSource.clear();

		if (mWordsTranslated == null)
		{
			mWordsTranslated = new ArrayList<String>();
		}
		mWordsTranslated.clear();

		loadFromFile(assetManager, mWordsSource, "tenses/" + forUserLanguage + "/" + Loader.WORDS_FILE);
		loadFromFile(assetManager, mWordsTranslated, "tenses/" + Loader.WORDS_FILE);
	}

	public static List<String> getSourceWords()
	{
		return mWordsSource;
	}

	public static List<String> getTranslatedWords()
	{
		return mWordsTranslated;
	}

	private static short readLittleEndianInt16(final DataInput input) throws IOException
	{
		// readChar reads two bytes high-first, and swapping them gives little-endian. Bytes 0x05
		// 0x00 read as 0x0500 and become 5.
		final char value = input.readChar();
		return (short) ((value & 0xFF) << 8 | (value & 0xFF00) >> 8);
	}

	private static void loadPhrases(final AssetManager assetManager, final String filename, final List<short[]> words, final List<List<String>> tags)
	{
		try
		{
			if (tags != null)
			{
				tags.clear();
			}
			words.clear();

			final InputStream is = assetManager.open(filename);
			final DataInputStream dis = new DataInputStream(is);

			// The layout is an int16 phrase count, then int16 flags. Each phrase follows: two code
			// bytes when flag bit 0 is set, an int16 word count, then that many int16 word
			// indexes.
			final int nPhrases = readLittleEndianInt16(dis);
			final int taskFlags = readLittleEndianInt16(dis);
			final boolean hasTags = (taskFlags & FLAG_TASK_HAS_TAGS) == FLAG_TASK_HAS_TAGS;

			for (int i = 0; i < nPhrases; i++)
			{
				if (hasTags)
				{
					final char number = (char) dis.readByte();
					final char person = (char) dis.readByte();
					if (tags != null)
					{
						final String tagNumber = getNumber(number);
						final String tagPerson = getPerson(person);
						tags.add(new ArrayList<String>());
						// tags.get(i) matches the entry just added, because exactly one entry is
						// appended per phrase in order.
						tags.get(i).add(tagNumber);
						tags.get(i).add(tagPerson);
					}
				}
				final short nWords = readLittleEndianInt16(dis);
				words.add(new short[nWords]);

				for (int j = 0; j < nWords; j++)
				{
					short index = readLittleEndianInt16(dis);
					// Negative indexes are stored as 0.
					if (index < 0)
					{
						index = 0;
					}
					words.get(i)[j] = index;
				}
			}
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
