/*
 * For each button it builds a new UnlockActivity, clicks the button, and checks that a view intent
 * with the expected store address was recorded and that the activity is finishing. Each button
 * gets its own activity, because a click finishes the screen.
 */
package com.obnovia.likekids.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each of the unlock screen's buttons opens the store and closes the screen */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest
{
	private static void assertOpensStore(final int button, final String uri)
	{
		final UnlockActivity unlock = Robolectric.setupActivity(UnlockActivity.class);
		unlock.findViewById(button).performClick();
		// Robolectric records the started intent without launching it.
		final Intent store = shadowOf(unlock).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(uri, store.getDataString());
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void eachButtonOpensItsStorePage()
	{
		assertOpensStore(R.id.button_unlock, "market://details?id=com.obnovia.likekids.grammar.de");
		assertOpensStore(R.id.button_get_llk, "market://details?id=com.obnovia.likekids.de");
		assertOpensStore(R.id.app_sale_flags, "market://search?q=pub:Example+Publisher");
	}
}
