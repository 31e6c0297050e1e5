/*
 * Runs the app's launcher activity under Robolectric. It reports Wi-Fi, starts the activity that
 * the launch intent names, and lets real time and main-looper time pass. It then prints every
 * visible text and saves a PNG picture of the window. Other tests reuse setWifi when they need a
 * connected network.
 */
package com.obnovia.likekids.grammar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part, as Android would, with Robolectric as the host. Surefire leaves it out
 * by default; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		setWifi(context);
		final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent, so the test starts whatever activity the
		// manifest declares as launcher.
		final Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		// Fifty rounds of 100 ms real sleep plus 100 ms of looper time, about five seconds in all,
		// give background work and the callbacks it posts time to finish.
		for (int i = 0; i < 50; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		final View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// The bitmap takes the window's laid-out size, which the screen qualifiers above
		// determine.
		final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory of the test run.
		try (FileOutputStream out = new FileOutputStream("target/main.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/main.png");
	}

	/** The device's part: it is on Wi-Fi */
	public static void setWifi(final Context context)
	{
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	private static void printTexts(final View view)
	{
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Only non-empty texts are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
