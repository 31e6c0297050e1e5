/*
 * Checks the app's building blocks against its real assets under Robolectric. It covers Loader's
 * languages, file-name tags, locked tenses, loading and weights, and Task's word lookup. It covers
 * Statistics' weighted draw and per-language files, UnicodeReader's choice of encoding, and
 * Defines' store link. Statistics and Loader keep static state, so every test first clears the
 * counts in memory and forgets loaded tasks.
 */
package com.obnovia.likekids.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that the quiz and Main rest on: Loader, Task, Statistics, UnicodeReader, Defines */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AssetManager assets = context.getAssets();

	@Before
	public void clearCounts()
	{
		// A null context clears only the counts in memory, not saved files.
		Statistics.getInstance().reset(null);
		new QuizTest().forgetLoadedTasks();
	}

	@Test
	public void loaderReadsTensesTagsAndWeightsFromFileNames()
	{
		assertArrayEquals(new String[] { "en", "ru" }, Loader.getAvailableLanguages(assets));
		assertEquals("de", Loader.getTargetLanguage(context));
		// File names map to a tense and a type: a leading number and underscore are dropped, _q
		// gives a question, _n a negation, and no suffix a statement.
		assertArrayEquals(new String[] { "present", Loader.TAG_TYPE_QUESTION }, Loader.filename2tags("2_present_q.bin", null));
		assertArrayEquals(new String[] { "perfect", Loader.TAG_TYPE_NEGATE }, Loader.filename2tags("perfect_n.bin", null));
		assertArrayEquals(new String[] { "perfect", Loader.TAG_TYPE_STATEMENT }, Loader.filename2tags("perfect.bin", null));

		// true leaves out the locked future file, and false lists it.
		assertTrue(Arrays.asList(Loader.getTenseFiles(assets, false)).contains("future.bin"));
		assertFalse(Arrays.asList(Loader.getTenseFiles(assets, true)).contains("future.bin"));
		// List.copyOf keeps the set's iteration order, so the order of the tenses is checked too.
		assertEquals(Arrays.asList("future", "perfect", "present"), List.copyOf(Loader.getFilenamesTags(assets, false).get(0)));
		assertEquals(Arrays.asList("perfect", "present"), List.copyOf(Loader.getFilenamesTags(assets, true).get(0)));
		assertFalse(Loader.isTenseAvailable(assets, "future"));
		// A bare tense and a file name are both accepted.
		assertTrue(Loader.isTenseAvailable(assets, "present.bin"));

		// Loads de as the target language and en as the user language, which gives 36 groups of
		// tasks.
		assertTrue(Loader.loadTest(context, assets, "de", "en"));
		assertTrue(Loader.isLoaded(context, "en"));
		assertEquals(36, Loader.getLoadedTasks().size());
		// For present, a question weighs 2, and a negation and a statement weigh 1 each.
		assertArrayEquals(new Double[] { 2.0, 1.0, 1.0 }, Loader.getTenseTypeWeights("present",
				new String[] { Loader.TAG_TYPE_QUESTION, Loader.TAG_TYPE_NEGATE, Loader.TAG_TYPE_STATEMENT }));
		assertArrayEquals(new Double[] { 1.0 }, Loader.getTensesWeights(new String[] { "perfect" }));

		Loader.reset();
		assertTrue(Loader.getLoadedTasks().isEmpty());
	}

	@Test
	public void taskWordsWithAndWithoutPunctuation()
	{
		Loader.loadTest(context, assets, "de", "en");
		final List<String> tags = Arrays.asList("present", Loader.TAG_TYPE_QUESTION, "Singular", "Second");
		// Tasks are grouped by their full tag list: tense, type, number and person.
		final Task task = Loader.getLoadedTasks().get(tags).get(0);
		assertEquals(tags, task.getTags());
		assertEquals("Do you play football?", task.getSource());
		assertEquals("Spielst du Fußball?", task.getTranslated());
		assertEquals("Spielst du Fußball", task.getTranslatedWithoutPunctuationMarks());
		assertEquals(3, task.getTranslatedWordCount());
		// Word 2 keeps its question mark unless punctuation is stripped, and word 3 is past the
		// end.
		assertEquals("Fußball?", task.getTranslatedWord(2, false));
		assertEquals("Fußball", task.getTranslatedWord(2, true));
		assertEquals("", task.getTranslatedWord(3, true));
	}

	private static Task task(final String tag)
	{
		// Empty word arrays are enough, since Statistics only reads the tags.
		return new Task(new short[0], new short[0], Collections.singletonList(tag));
	}

	private static int times(final String tag, final String[] tags, final Double[] weights)
	{
		int times = 0;
		// 2000 draws give counts near 2000 times each tag's share of the total score.
		for (int i = 0; i < 2000; i++)
		{
			times += tag.equals(Statistics.getInstance().getBest(tags, weights)) ? 1 : 0;
		}
		return times;
	}

	@Test
	public void getBestPrefersWeakAndWeightyTagsButSkipsNone()
	{
		final String[] tags = { "known", "new", "failed" };
		// Four right answers give known 1/(1+4); one wrong answer gives failed (1+1)/1; new has no
		// answers and scores 1.
		for (int i = 0; i < 4; i++)
		{
			Statistics.getInstance().addLearned(task("known"));
		}
		Statistics.getInstance().addWrong(task("failed"));
		// chances 1/5 : 1 : 2 of 2000 draws: 125, 625, 1250, give or take five standard deviations
		assertBetween(70, 180, times("known", tags, null));
		assertBetween(520, 730, times("new", tags, null));
		assertBetween(1140, 1360, times("failed", tags, null));
		// weights 5 : 1 : 1, times the chances above: 1 : 1 : 2
		assertBetween(400, 600, times("known", tags, new Double[] { 5.0, 1.0, 1.0 }));
	}

	private static void assertBetween(final int low, final int high, final int value)
	{
		assertTrue(value + " not in " + low + ".." + high, low <= value && value <= high);
	}

	@Test
	public void statisticsAreKeptPerTargetLanguage()
	{
		final Statistics statistics = Statistics.getInstance();
		statistics.addLearned(task("present"));
		statistics.addWrong(task("present"));
		statistics.addWrong(task("present"));
		statistics.addWrong(task("present"));
		// One right and three wrong answers go to the current target language's file, which gives
		// 1*100/4 = 25 percent.
		statistics.save(context);
		statistics.reset(null);
		statistics.addLearned(task("present"));
		// This single right answer goes only to the en file, so loadProgress, which reads the
		// current language, still finds 25 for present.
		statistics.save(context, "en");
		statistics.loadProgress(context);
		assertEquals(Arrays.asList("future", "perfect", "present"), List.copyOf(statistics.getProgress().keySet()));
		assertEquals(25, (int) statistics.getProgress().get("present"));
		// A tense without answers shows 0.
		assertEquals(0, (int) statistics.getProgress().get("perfect"));
		assertFalse(statistics.isTenseAvailable("future"));

		// With a context, reset also empties the current language's file, so present drops to 0.
		statistics.reset(context);
		statistics.loadProgress(context);
		assertEquals(0, (int) statistics.getProgress().get("present"));
	}

	private static String read(final byte[] bytes, final String encoding) throws Exception
	{
		// Reads only the first line; readLine gives null for an empty stream.
		return new BufferedReader(new UnicodeReader(new ByteArrayInputStream(bytes), encoding)).readLine();
	}

	@Test
	public void unicodeReaderFollowsTheByteOrderMark() throws Exception
	{
		// Every case must decode to the same text. A UTF-8 mark overrides the ISO-8859-1 default,
		// and the two UTF-16 marks choose the byte order. Without a mark the given encoding
		// applies, or UTF-8 when it is null.
		assertEquals("Öl", read(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC3, (byte) 0x96, 'l' }, "ISO-8859-1"));
		assertEquals("Öl", read(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xD6, 0, 'l', 0 }, null));
		assertEquals("Öl", read(new byte[] { (byte) 0xFE, (byte) 0xFF, 0, (byte) 0xD6, 0, 'l' }, null));
		assertEquals("Öl", read(new byte[] { (byte) 0xD6, 'l' }, "ISO-8859-1"));
		assertEquals("Öl", read(new byte[] { (byte) 0xC3, (byte) 0x96, 'l' }, null));
		assertNull(read(new byte[0], null));
	}

	@Test
	public void marketLinkAndLicenceCheckFollowTheMarket()
	{
		assertEquals("http://market.android.com/details?id=com.obnovia.likekids.grammar.de",
				Defines.getMarketLink("com.obnovia.likekids.grammar.de"));
		assertTrue(Defines.needLicenceCheck());
	}
}
