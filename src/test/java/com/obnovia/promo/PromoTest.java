/*
 * Tests the promo code against a local HTTP server on port 80 that serves files from stubs/pages.
 * It covers news fetched on Wi-Fi and later read back from the newsHtmls file, and nothing fetched
 * without Wi-Fi. It covers failed pages and an unpaired list entry left out, the About tabs
 * filling as pages arrive, and HttpReq.sendPost's multipart upload. Each test gets a new server
 * and a zero new-count, and waitFor combines real sleeps with main-looper idling.
 */
package com.obnovia.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnovia.likekids.grammar.AppStart;
import com.obnovia.likekids.grammar.Main;
import com.obnovia.net.HttpReq;
import com.sun.net.httpserver.HttpServer;
import stubs.PagesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** News from the pages server (the stand-in in stubs/, on port 80), the About tabs, and HttpReq */
@RunWith(RobolectricTestRunner.class)
public class PromoTest
{
	private static final File PAGES = new File("stubs/pages");
	private HttpServer server;

	@Before
	public void startPagesServer() throws Exception
	{
		server = PagesServer.start(80, PAGES);
		// The count is static and would otherwise carry over from an earlier test.
		PromoManager.instance.newCount = 0;
	}

	@After
	public void stopPagesServer()
	{
		server.stop(0);
	}

	/** Lets the timer fetch and the main looper run, until <done> or some seconds have passed */
	private static void waitFor(final java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// At most 60 rounds of 100 ms, about six seconds; when time runs out it returns quietly
		// and leaves the failing to the assertions.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String page(final String name) throws Exception
	{
		// Newlines are removed here and in every compared text, so line breaks never affect a
		// comparison.
		return new String(Files.readAllBytes(new File(PAGES, name + ".html").toPath()), StandardCharsets.UTF_8).replace("\n", "");
	}

	@Test
	public void newsArriveOnWifiAndComeBackFromTheCache() throws Exception
	{
		AppStart.setWifi(RuntimeEnvironment.getApplication());
		final Main main = Robolectric.setupActivity(Main.class);
		final View label = main.findViewById(com.obnovia.likekids.grammar.R.id.lbl_notify);
		waitFor(() -> label.getVisibility() == View.VISIBLE && main.getFileStreamPath("newsHtmls").exists());
		assertEquals("6", ((android.widget.TextView) label).getText().toString());
		assertTrue(main.getFileStreamPath("newsHtmls").exists());

		// With the server down and the memory cache emptied, a new Main must refill the cache from
		// the newsHtmls file alone.
		server.stop(0);
		PromoManager.htmlCache.clear();
		Robolectric.setupActivity(Main.class);
		assertEquals(6, PromoManager.htmlCache.size());
		// Pages 4 and 5 belong to the apps type.
		assertEquals(Arrays.asList("4", "5"), PromoManager.type_ids.get("apps"));
		assertEquals(page("about_6"), PromoManager.htmlCache.get("6").second.replace("\n", ""));
	}

	@Test
	public void nothingIsFetchedOnMobileData() throws Exception
	{
		final Main main = Robolectric.setupActivity(Main.class);
		// No Wi-Fi is reported here; 1.5 s of real time gives a timer a chance to run, and still
		// nothing may arrive.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PromoManager.htmlCache.isEmpty());
		assertEquals(View.GONE, main.findViewById(com.obnovia.likekids.grammar.R.id.lbl_notify).getVisibility());
		assertFalse(main.getFileStreamPath("newsHtmls").exists());
	}

	@Test
	public void aPageThatFailsAndAnOddListEndAreNotKept() throws Exception
	{
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", exchange -> {
			// The list pairs a type with a page id: news 1, news 9, and then a lone apps without
			// an id.
			final boolean list = exchange.getRequestURI().getPath().startsWith("/get_pages.php");
			final byte[] body = (list ? "news,1,news,9,apps" : "<p>one</p>").getBytes(StandardCharsets.UTF_8);
			// Only a query beginning with page_id=1& succeeds, so page 9 gets a 404.
			exchange.sendResponseHeaders(list || exchange.getRequestURI().getQuery().startsWith("page_id=1&") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		AppStart.setWifi(RuntimeEnvironment.getApplication());
		final Main main = Robolectric.setupActivity(Main.class);
		waitFor(() -> main.getFileStreamPath("newsHtmls").exists());
		// Only page 1 is kept: page 9 failed, and the lone apps entry had no id.
		assertEquals(Collections.singleton("1"), PromoManager.htmlCache.keySet());
	}

	private static void collectPages(final View view, final Set<String> pages)
	{
		if (view instanceof WebView)
		{
			// Takes the HTML each WebView last loaded with a base URL, without newlines.
			pages.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replace("\n", ""));
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectPages(((ViewGroup) view).getChildAt(i), pages);
			}
		}
	}

	@Test
	public void aboutTabsShowThePagesOfTheirTypesAsTheyArrive() throws Exception
	{
		AppStart.setWifi(RuntimeEnvironment.getApplication());
		final Main main = Robolectric.setupActivity(Main.class);
		main.findViewById(com.obnovia.likekids.grammar.R.id.BtnInfo).performClick();
		final PromoTabs tabs = Robolectric.buildActivity(PromoTabs.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ViewPager pager = tabs.findViewById(R.id.pager);
		final String header = "<html><head><meta charset=\"utf-8\"></head><body>";
		final String footer = "</body></html>";
		final Set<String> pages = new HashSet<String>();
		collectPages(pager, pages);
		// Before any fetch every tab shows the same empty document, so the set holds one entry.
		assertEquals(Collections.singleton(header + footer), pages);

		// The served list has six pages.
		waitFor(() -> PromoManager.htmlCache.size() == 6 && main.getFileStreamPath("newsHtmls").exists());
		shadowOf(Looper.getMainLooper()).idle();

		pages.clear();
		// Selects each tab in turn and idles, collecting the pages the pager holds; the set drops
		// pages seen more than once.
		for (int i = 0; i < PromoManager.CONTENT.length; i++)
		{
			pager.setCurrentItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			collectPages(pager, pages);
		}
		// The pages of a tab are joined in order inside one document: offers 3 with news 1 and 2,
		// apps 4 and 5, and about 6.
		assertEquals(new HashSet<String>(Arrays.asList(
				header + page("offers_3") + page("news_1") + page("news_2") + footer,
				header + page("apps_4") + page("apps_5") + footer,
				header + page("about_6") + footer)), pages);
	}

	@Test
	public void sendPostUploadsTheFilesAsImages() throws Exception
	{
		// Port 0 lets the system pick a free port.
		final HttpServer upload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upload.createContext("/upload", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// Matches each part named images[] with a JPEG content type, capturing its file name
			// and its body up to the next carriage return.
			final Matcher part = Pattern.compile("name=\"images\\[\\]\"; filename=\"([^\"]+)\"\r\nContent-Type: image/jpeg\r\n\r\n([^\r]*)").matcher(body);
			final StringBuilder answer = new StringBuilder();
			while (part.find())
			{
				answer.append(part.group(1)).append('=').append(part.group(2)).append(' ');
			}
			// Answers 201 with name=body pairs separated by spaces.
			final byte[] bytes = answer.toString().trim().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		upload.start();
		try
		{
			final File first = File.createTempFile("first", ".jpg");
			final File second = File.createTempFile("second", ".jpg");
			Files.write(first.toPath(), "one".getBytes());
			Files.write(second.toPath(), "two".getBytes());
			final HttpReq.Response response = HttpReq.sendPost("http://127.0.0.1:" + upload.getAddress().getPort() + "/upload",
					new ArrayList<String>(Arrays.asList(first.getPath(), second.getPath())));
			assertEquals(201, response.code);
			// The expected text ends in a newline that the server does not send, so HttpReq adds
			// it when it reads the response.
			assertEquals(first.getName() + "=one " + second.getName() + "=two\n", response.response);
		}
		finally
		{
			upload.stop(0);
		}
		// An empty list of files must give null; the server is already stopped at this point.
		assertNull(HttpReq.sendPost("http://127.0.0.1:" + upload.getAddress().getPort() + "/upload", new ArrayList<String>()));
	}
}
