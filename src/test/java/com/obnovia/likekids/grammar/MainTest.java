/*
 * Drives Main under Robolectric. It checks the language spinner and its default, and that a chosen
 * language is stored and quizzed. It checks that the sound button toggles UISounds and stores the
 * setting. It checks that after one right answer the statistics table shows full stars for that
 * tense and the locked look for Future. QuizTest's helpers start and answer the quizzes, and
 * static state is reset before every test.
 */
package com.obnovia.likekids.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Main: languages, sound, statistics and the way to unlock */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Before
	public void soundOnAndNoTasksLoaded()
	{
		// UISounds keeps its flag in a static field, so a test that turns sound off would
		// otherwise affect the next one.
		UISounds.enable(true);
		new QuizTest().forgetLoadedTasks();
	}

	private static Spinner languages(final Main main)
	{
		return main.findViewById(R.id.spinner_lang);
	}

	@Test
	public void startListsTheLanguagesAndOffersTheUnlock()
	{
		final Main main = Robolectric.setupActivity(Main.class);
		// Two languages in this order, with English preselected under the default locale.
		assertEquals(2, languages(main).getCount());
		assertEquals("English", languages(main).getItemAtPosition(0));
		assertEquals("Русский", languages(main).getItemAtPosition(1));
		assertEquals("English", languages(main).getSelectedItem());
		// At start no news count shows and the unlock offer is visible.
		assertEquals(View.GONE, main.findViewById(R.id.lbl_notify).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_unlock).getVisibility());

		main.findViewById(R.id.button_unlock).performClick();
		// Robolectric records the intent instead of launching it, so the test reads it back as the
		// next started activity.
		assertEquals(UnlockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "ru")
	public void theDeviceLanguageComesFirst()
	{
		// The ru qualifier sets the device locale, whose language must then be preselected.
		assertEquals("Русский", languages(Robolectric.setupActivity(Main.class)).getSelectedItem());
	}

	@Test
	public void theChosenLanguageIsSavedAndQuizzed() throws Exception
	{
		final Main main = Robolectric.setupActivity(Main.class);
		languages(main).setSelection(1);
		// The selection is handled through the main looper; idling it runs that handling before
		// the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ru", main.getSharedPreferences("General", 0).getString(Main.TAG_USER_LANGUAGE, ""));
		// A new Main reads the saved choice back.
		assertEquals("Русский", languages(Robolectric.setupActivity(Main.class)).getSelectedItem());

		final TensesQuizActivity quiz = QuizTest.startQuiz(main).get();
		// A phrase of Cyrillic letters and spaces ending in a full stop or a question mark shows
		// that the source language followed the choice.
		assertTrue(QuizTest.text(quiz, R.id.text_task).matches("[А-Яа-я ]+[.?]"));
		QuizTest.answerRight(quiz);
		assertEquals(quiz.getColor(R.color.tenses_text_color_right), ((TextView) quiz.findViewById(R.id.text_answer)).getCurrentTextColor());
	}

	@Test
	public void theSoundButtonFlipsTheSound()
	{
		final Main main = Robolectric.setupActivity(Main.class);
		assertEquals(R.drawable.snd_icon_on_normal, QuizTest.image(main, R.id.cbSound));
		main.findViewById(R.id.cbSound).performClick();
		assertFalse(UISounds.isEnabled());
		assertEquals(R.drawable.snd_icon_off_normal, QuizTest.image(main, R.id.cbSound));
		// The preference defaults to true, so reading false proves it was written.
		assertFalse(main.getSharedPreferences("General", 0).getBoolean("sounds", true));

		// Switching the flag on in memory and then building a new Main checks that Main restores
		// the flag from the preference.
		UISounds.enable(true);
		Robolectric.setupActivity(Main.class);
		assertFalse(UISounds.isEnabled());
	}

	@Test
	public void statisticsShowTheQuizProgressAndTheLockedTense() throws Exception
	{
		final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		final ActivityController<TensesQuizActivity> quiz = QuizTest.startQuiz(controller.get());
		// The answered task's first tag, its tense, names a string resource that holds the tense's
		// display name.
		final String tense = controller.get().getString(controller.get().getResources().getIdentifier(
				QuizTest.answerRight(quiz.get()).getTags().get(0), "string", controller.get().getPackageName()));
		quiz.pause();
		// Pausing and resuming Main makes it show the table with the new answer.
		controller.pause().resume();

		final TableLayout table = controller.get().findViewById(R.id.statsTable);
		for (int i = 0; i < table.getChildCount(); i++)
		{
			final TableRow row = (TableRow) table.getChildAt(i);
			final TextView name = (TextView) row.getChildAt(0);
			final RatingBar stars = (RatingBar) row.getChildAt(1);
			// Future is the tense the assertions treat as locked: its name uses the unavailable
			// color and its stars are hidden.
			final boolean locked = "Future".equals(name.getText().toString());
			assertEquals(controller.get().getColor(locked ? R.color.statistics_color_na : R.color.statistics_color), name.getCurrentTextColor());
			assertEquals(locked ? View.INVISIBLE : View.VISIBLE, stars.getVisibility());
			// Only the answered tense has answers, all of them right, so it alone must show 5
			// stars and every other tense 0.
			assertEquals(name.getText().equals(tense) ? 5 : 0, (int) stars.getRating());
		}
	}
}
