/*
 * Drives WebBrowse, opened from the library screen's web card, against a JDK HttpServer on a free
 * loopback port. The server serves a text book, an HTML story and a slow book, and answers 404 for
 * every other path. Links go through the WebView's own client in tapLink. Each download is
 * confirmed in its dialog, and its outcome is read from the dialog that comes next. The shadow
 * WebView loads nothing, so history entries are pushed by hand and Back is checked by counting
 * goBack calls. Downloaded files end up in Books/SBReader on external storage, and after Up in the
 * library's item table, which libraryFiles reads.
 */
package com.velvirix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.sun.net.httpserver.HttpServer;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.store.Item;
import com.velvirix.store.LibItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web library: WebBrowse against a small HTTP server on 127.0.0.1 whose paths keep "lib.ru/".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WebBrowseTest {
	private static final String BOOK = "The Lighthouse Keeper\n\nThomas kept the light burning through the storm.\n";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppDriver driver = new AppDriver();
	/**
	 * Holds the slow book's response after its first 4096 bytes until a test counts it down.
	 * stopServer counts it down too, so no handler thread stays blocked.
	 */
	private final CountDownLatch slowBookGoesOn = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private WebView webView;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 takes the system default. base is then
		// built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String type = "text/plain";
			byte[] body = BOOK.getBytes(StandardCharsets.UTF_8);
			// Only paths ending in the three lib.ru names get a body. Any other path gets a 404
			// with no body, since a length of -1 means none.
			if (path.endsWith("/lib.ru/story.shtml")) {
				type = "text/html; charset=utf-8";
				body = "<html><head><title>Story</title></head><body><p>Once upon a time.</p></body></html>"
						.getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/lib.ru/slow.txt")) {
				// The slow book is 64 KB of 'a'. Its first 4096 bytes go out at once, so the
				// progress bar moves while the rest waits on the latch.
				body = new byte[64 * 1024];
				Arrays.fill(body, (byte) 'a');
			} else if (!path.endsWith("/lib.ru/book.txt")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				if (path.endsWith("slow.txt")) {
					os.write(body, 0, 4096);
					os.flush();
					// The wait lasts at most ten seconds, after which the rest is written anyway.
					// An interrupt closes the stream short of the 64 KB that were announced.
					slowBookGoesOn.await(10, TimeUnit.SECONDS);
					os.write(body, 4096, body.length - 4096);
				} else
					os.write(body);
			} catch (InterruptedException ignored) {
			}
		});
		server.start();
		// base ends with a slash, so book names are appended to it directly.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lib.ru/";
	}

	@After
	public void stopServer() {
		slowBookGoesOn.countDown();
		server.stop(0);
	}

	/** The library's web card opens WebBrowse for result at the card's address. */
	private WebBrowse openWebLibrary(String address) {
		new MyPreferences(app).setIsModalShown(true);
		SBReaderMain main = (SBReaderMain) driver.start(new Intent(app, SBReaderMain.class));
		main.onWebLibCardClicked(new LibItem("Local library", address, ""));
		// settle returns the activity now on top, which the card click opened for a result.
		WebBrowse web = (WebBrowse) driver.settle();
		webView = web.findViewById(R.id.wl_WebView);
		assertEquals(address, shadowOf(webView).getLastLoadedUrl());
		// The shadow keeps no history by itself, so the first page is pushed by hand for Back to
		// walk.
		shadowOf(webView).pushEntryToHistory(address);
		return web;
	}

	/** A tap on a link: the WebView asks the code's client, then loads what it does not take over. */
	private void tapLink(String url) {
		// The URL is loaded and pushed to the history only when the client returns false, as a
		// real WebView would do for a link it goes on to open.
		if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
			webView.loadUrl(url);
			shadowOf(webView).pushEntryToHistory(url);
		}
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits for a dialog other than the given one and returns its message. */
	private String nextDialog(Dialog previous) {
		// Polls up to 100 times, running the driver 100 ms each time, so a download gets about ten
		// seconds of driver time before the assertion fails.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == previous; i++)
			driver.runFor(100);
		assertNotSame(previous, ShadowDialog.getLatestDialog());
		return message(ShadowDialog.getLatestDialog());
	}

	/** Taps a book link, confirms the download and returns the message shown after it. */
	private String download(String url) {
		Dialog before = ShadowDialog.getLatestDialog();
		tapLink(url);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertNotSame(before, ask);
		// The first dialog after the tap must be the download prompt. Its positive button starts
		// the download.
		assertEquals(app.getString(R.string.DownloadConfirmStr), message(ask));
		((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
		return nextDialog(ask);
	}

	private static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private List<String> libraryFiles() {
		List<String> names = new ArrayList<>();
		for (Item item : new ItemsOpenHelper(app).getAllItems())
			names.add(item.getFile_name());
		// Sorted so the check does not depend on the table's row order.
		Collections.sort(names);
		return names;
	}

	@Test
	public void linkOnLocalPageDownloadsBooksThatShowInLibrary() {
		WebBrowse web = openWebLibrary(base);
		assertEquals(app.getString(R.string.FileImportedStr), download(base + "book.txt"));
		ProgressBar bar = web.findViewById(R.id.wl_progressbar);
		// The bar's max and progress equal BOOK.length() because the text is all ASCII, so its
		// UTF-8 byte count and its character count are the same.
		assertEquals(BOOK.length(), bar.getMax());
		assertEquals(BOOK.length(), bar.getProgress());
		assertEquals(View.GONE, web.findViewById(R.id.wl_statusbar).getVisibility());
		// An HTML page gets ".html" after its own name.
		assertEquals(app.getString(R.string.FileImportedStr), download(base + "story.shtml"));

		// Other links just open; action_home goes home and Back walks the history.
		Dialog last = ShadowDialog.getLatestDialog();
		tapLink(base + "about.html");
		// No new dialog means about.html was opened as a page, not offered as a download.
		assertSame(last, ShadowDialog.getLatestDialog());
		shadowOf(web).clickMenuItem(R.id.action_home);
		assertEquals(base, shadowOf(webView).getLastLoadedUrl());
		pressBack(web);
		// Home loads base without pushing it, so the history still has entries and Back goes back
		// once in the WebView instead of finishing the screen.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(web.isFinishing());

		// Up leaves with both files, which the library imports.
		shadowOf(web).clickMenuItem(android.R.id.home);
		driver.settle();
		assertTrue(driver.top() instanceof SBReaderMain);
		File dir = new File(Environment.getExternalStorageDirectory(), "Books/SBReader");
		assertEquals(BOOK.length(), new File(dir, "book.txt").length());
		// The HTML story is stored as story.shtml.html, while the text book keeps its own name.
		assertEquals(Arrays.asList("book.txt", "story.shtml.html"), libraryFiles());
		assertTrue(driver.screen().contains(app.getString(R.string.FormatStr, "txt")));
	}

	@Test
	public void failedDownloadsShowErrorAndLeavingCancelsDownload() throws Exception {
		// Binding port 0 and closing the socket at once leaves a port that very likely has no
		// listener, so the second download fails to connect.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		WebBrowse web = openWebLibrary(base);
		assertEquals(app.getString(R.string.CantDownloadStr), download(base + "missing.txt"));
		assertEquals(app.getString(R.string.CantDownloadStr),
				download("http://127.0.0.1:" + closedPort + "/lib.ru/book.txt"));

		// Leaving while a book comes in stops it; the part is deleted and nothing is imported.
		tapLink(base + "slow.txt");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE)
				.performClick();
		ProgressBar bar = web.findViewById(R.id.wl_progressbar);
		// Waits until the first 4096 bytes show on the bar, while the latch holds back the rest.
		for (int i = 0; i < 100 && bar.getProgress() == 0; i++)
			driver.runFor(100);
		assertTrue(bar.getProgress() > 0);
		File part = new File(Environment.getExternalStorageDirectory(), "Books/SBReader/slow.txt");
		assertTrue(part.exists());
		// Back walks the pages opened (the WebView opens book links too), then leaves.
		for (int i = 0; i < 10 && !web.isFinishing(); i++)
			pressBack(web);
		// Four history entries (base, missing.txt, the closed-port book and slow.txt) give three
		// goBack calls before Back finishes the screen.
		assertEquals(3, shadowOf(webView).getGoBackInvocations());
		driver.settle();
		assertTrue(driver.top() instanceof SBReaderMain);
		// Releasing the server's wait and then polling up to 100 times 50 ms gives the cancelled
		// download about five seconds to delete its part file.
		slowBookGoesOn.countDown();
		for (int i = 0; i < 100 && part.exists(); i++)
			Thread.sleep(50);
		assertFalse(part.exists());
		// A further second of driver time lets any late import run, and the library must still be
		// empty.
		driver.runFor(1000);
		assertTrue(libraryFiles().isEmpty());
	}
}
