/*
 * Holds a phrase as two arrays of indices into Loader's word lists and rebuilds text on demand.
 * join and word look up the words in the lists Loader returns at call time, optionally stripped of
 * punctuation, and put single spaces between them. getTranslatedWord returns one word.
 */
package com.obnovia.likekids.grammar;

import java.util.List;

/**
 * A phrase in the user's language (source) and in the target language (translated), as word indices
 * into Loader's word lists, with its tags: tense, type, number, person
 */
public class Task
{
	private final short[] mSource;
	private final short[] mTranslated;
	private final List<String> mTags;

	public Task(final short[] source, final short[] translated, final List<String> tags)
	{
		mSource = source;
		mTranslated = translated;
		mTags = tags;
	}

	public List<String> getTags()
	{
		return mTags;
	}

	public String getSource()
	{
		return join(Loader.getSourceWords(), mSource, false);
	}

	public String getTranslated()
	{
		return join(Loader.getTranslatedWords(), mTranslated, false);
	}

	public String getTranslatedWithoutPunctuationMarks()
	{
		return join(Loader.getTranslatedWords(), mTranslated, true);
	}

	public int getTranslatedWordCount()
	{
		return mTranslated.length;
	}

	/**
	 * @return "" for a position past the end
	 */
	public String getTranslatedWord(final int position, final boolean withoutPunctuation)
	{
		// A position out of range returns the empty string instead of throwing; position 3 of a
		// three-word phrase gives "".
		if (position < 0 || position >= mTranslated.length)
		{
			return "";
		}
		return word(Loader.getTranslatedWords(), mTranslated[position], withoutPunctuation);
	}

	private static String word(final List<String> words, final short index, final boolean withoutPunctuation)
	{
		final String word = words.get(index);
		// \p{P} removes every Unicode punctuation character anywhere in the word, and then it is
		// trimmed, so Fußball? becomes Fußball.
		return withoutPunctuation ? word.replaceAll("\\p{P}", "").trim() : word;
	}

	private static String join(final List<String> words, final short[] indices, final boolean withoutPunctuation)
	{
		final StringBuilder builder = new StringBuilder();
		for (final short index : indices)
		{
			final String word = word(words, index, withoutPunctuation);
			// Words left empty, such as a lone punctuation mark, are skipped, so no double spaces
			// appear.
			if (word.length() > 0)
			{
				builder.append(builder.length() > 0 ? " " : "").append(word);
			}
		}
		return builder.toString();
	}
}
