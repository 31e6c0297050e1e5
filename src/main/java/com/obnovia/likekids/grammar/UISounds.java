/*
 * Loads a right-answer sound and a wrong-answer sound into one static SoundPool and plays them
 * while the flag is on. Until initialize has run, play does nothing; later calls to initialize
 * reuse the existing pool and keep the same sound ids.
 */
package com.obnovia.likekids.grammar;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The short sounds of a right and a wrong answer
 */
public class UISounds
{
	private static SoundPool mSoundPool;
	private static int mGoodSound;
	private static int mBadSound;
	private static boolean mIsEnabled = true;

	public static void initialize(final Context context)
	{
		if (mSoundPool == null)
		{
			mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			mGoodSound = mSoundPool.load(context, R.raw.snd_good, 1);
			mBadSound = mSoundPool.load(context, R.raw.snd_bad, 1);
		}
	}

	public static void enable(final boolean enable)
	{
		mIsEnabled = enable;
	}

	public static boolean isEnabled()
	{
		return mIsEnabled;
	}

	public static void playGood()
	{
		play(mGoodSound);
	}

	public static void playBad()
	{
		play(mBadSound);
	}

	private static void play(final int sound)
	{
		if (mIsEnabled && mSoundPool != null)
		{
			// Plays at full volume on both channels, priority 0, with no loop and at normal rate.
			mSoundPool.play(sound, 1, 1, 0, 0, 1);
		}
	}
}
