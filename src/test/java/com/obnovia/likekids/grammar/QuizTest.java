/*
 * Plays TensesQuizActivity through its eight word buttons. startQuiz clicks Main's Continue and
 * runs the quiz until its layout shows. shownTask finds the displayed Task among Loader's loaded
 * tasks by its source text, and tap and tapRightWords touch the buttons whose texts match the
 * translated words. The tests cover a right answer and the move to the next task, undo and a wrong
 * answer with its saved count, and a screen turn followed by giving up twice. MainTest reuses
 * these helpers.
 */
package com.obnovia.likekids.grammar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The quiz, started from Main's Continue button and played by tapping words */
@RunWith(RobolectricTestRunner.class)
public class QuizTest
{
	/**
	 * tap searches the word buttons in this order.
	 */
	static final int[] WORDS = { R.id.txt_view0, R.id.txt_view1, R.id.txt_view2, R.id.txt_view3, R.id.txt_view4,
			R.id.txt_view5, R.id.txt_view6, R.id.txt_view7 };

	@Before
	public void forgetLoadedTasks()
	{
		// Loader is reset only when something was loaded, so every test begins with no tasks
		// loaded.
		if (Loader.getLoadedTasks() != null)
		{
			Loader.reset();
		}
	}

	/** Main's Continue button, then the quiz until its tasks are loaded */
	static ActivityController<TensesQuizActivity> startQuiz(final Main main) throws InterruptedException
	{
		// Building the quiz from the recorded intent passes on whatever Main put into it.
		main.findViewById(R.id.BtnContinue).performClick();
		final ActivityController<TensesQuizActivity> quiz = Robolectric.buildActivity(TensesQuizActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// Up to 100 rounds of 50 ms real sleep and looper idling, about five seconds, until the
		// layout is visible; the quiz is returned even if it never becomes visible.
		for (int i = 0; i < 100 && quiz.get().findViewById(R.id.main_layout_tenses).getVisibility() != View.VISIBLE; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return quiz;
	}

	static String text(final TensesQuizActivity quiz, final int id)
	{
		return ((TextView) quiz.findViewById(id)).getText().toString();
	}

	/** The task that the quiz shows, found by its phrase */
	static Task shownTask(final TensesQuizActivity quiz)
	{
		for (final List<Task> tasks : Loader.getLoadedTasks().values())
		{
			for (final Task task : tasks)
			{
				// Matching is by source text, so of two tasks with the same phrase the first one
				// found is returned.
				if (task.getSource().equals(text(quiz, R.id.text_task)))
				{
					return task;
				}
			}
		}
		throw new AssertionError("no task shows");
	}

	/** Taps the word button that shows <word>, or, when <other>, the first one that does not */
	static void tap(final TensesQuizActivity quiz, final String word, final boolean other)
	{
		for (final int id : WORDS)
		{
			final TextView button = quiz.findViewById(id);
			// With other false this picks the button whose text equals word; with other true it
			// picks the first one that differs, which gives a wrong word. For example, tap(quiz,
			// "du", true) touches the first button not showing du.
			if (button.getText().toString().equals(word) != other)
			{
				// A single ACTION_DOWN event at 0,0 is sent directly; no click is performed.
				button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				return;
			}
		}
		throw new AssertionError("no button for " + word);
	}

	static int image(final Activity activity, final int id)
	{
		// Images are compared by the resource id the drawable was created from.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the right words of <task> from position <from> to its end */
	static void tapRightWords(final TensesQuizActivity quiz, final Task task, final int from)
	{
		for (int i = from; i < task.getTranslatedWordCount(); i++)
		{
			// Words are taken without punctuation so they match the button texts.
			tap(quiz, task.getTranslatedWord(i, true), false);
		}
	}

	static Task answerRight(final TensesQuizActivity quiz)
	{
		final Task task = shownTask(quiz);
		tapRightWords(quiz, task, 0);
		return task;
	}

	@Test
	public void rightAnswerIsCountedAndTheNextTaskFollows() throws Exception
	{
		final TensesQuizActivity quiz = startQuiz(Robolectric.setupActivity(Main.class)).get();
		final Task task = answerRight(quiz);

		assertEquals(task.getTranslated(), text(quiz, R.id.text_answer));
		assertEquals(quiz.getColor(R.color.tenses_text_color_right), ((TextView) quiz.findViewById(R.id.text_answer)).getCurrentTextColor());
		assertEquals(R.drawable.btn_ok, image(quiz, R.id.btn_info));

		// One second of looper time later the quiz has moved on: the help icon is back, the answer
		// is cleared and the word buttons show again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.btn_help, image(quiz, R.id.btn_info));
		assertEquals("", text(quiz, R.id.text_answer));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.txt_view0).getVisibility());
	}

	static int savedWrong(final Activity activity, final Task task)
	{
		// Reads the wrong count of the task's first tag from the de target language's preference
		// file, which proves it was saved and not only counted in memory.
		return activity.getSharedPreferences("Statistics_de", 0).getInt("wrong_" + task.getTags().get(0), 0);
	}

	@Test
	public void undoTakesAWordBackAndAWrongAnswerShowsTheRightOne() throws Exception
	{
		final TensesQuizActivity quiz = startQuiz(Robolectric.setupActivity(Main.class)).get();
		final Task task = shownTask(quiz);
		final String right = task.getTranslatedWord(0, true);
		// Taps a wrong first word, which undo must then take back before hiding itself again.
		tap(quiz, right, true);
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.btn_undo).getVisibility());
		quiz.findViewById(R.id.btn_undo).performClick();
		assertEquals("", text(quiz, R.id.text_answer));
		assertEquals(View.INVISIBLE, quiz.findViewById(R.id.btn_undo).getVisibility());

		// A wrong first word followed by the right remaining words completes a wrong answer.
		tap(quiz, right, true);
		tapRightWords(quiz, task, 1);
		assertEquals(quiz.getColor(R.color.tenses_text_color_wrong), ((TextView) quiz.findViewById(R.id.text_answer)).getCurrentTextColor());
		assertEquals(task.getTranslated(), text(quiz, R.id.text_right_answer));
		assertEquals(R.drawable.btn_error, image(quiz, R.id.btn_info));
		// The file must hold exactly one wrong answer for this tag.
		assertEquals(1, savedWrong(quiz, task));

		quiz.findViewById(R.id.btn_next).performClick();
		assertEquals(View.GONE, quiz.findViewById(R.id.text_right_answer).getVisibility());
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.txt_view0).getVisibility());
	}

	@Test
	public void aScreenTurnKeepsTheTaskAndHelpGivesUpOnce() throws Exception
	{
		final ActivityController<TensesQuizActivity> controller = startQuiz(Robolectric.setupActivity(Main.class));
		final TensesQuizActivity quiz = controller.get();
		final Task task = shownTask(quiz);
		tap(quiz, task.getTranslatedWord(0, true), false);

		final Configuration turned = new Configuration(quiz.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Turns the screen to landscape; the phrase and the first tapped word must still show
		// afterwards.
		controller.configurationChange(turned);
		assertEquals(task.getSource(), text(quiz, R.id.text_task));
		assertEquals(task.getTranslatedWord(0, true), text(quiz, R.id.text_answer));

		// The first info click gives up and shows the right answer; the second click must not add
		// a wrong answer, so the saved count stays 1.
		quiz.findViewById(R.id.btn_info).performClick();
		assertEquals(task.getTranslated(), text(quiz, R.id.text_right_answer));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.btn_next).getVisibility());
		quiz.findViewById(R.id.btn_info).performClick();
		assertEquals(1, savedWrong(quiz, task));
	}
}
