/*
 * Robolectric tests drive the Main and About activities and check their shadows for loaded URLs,
 * titles, dialogs, toasts and started intents. The update tests run a local HttpServer that
 * returns either the version XML or the apk array, read from the version and apk fields at request
 * time, so a test can change the answer between requests. UpdateManager works on real threads
 * while Robolectric holds the main looper, so waitFor polls a condition and idles the looper until
 * the handler's messages are delivered. As these tests show, starting Main starts an update check,
 * and menu item 2 starts another.
 */
package com.sz122.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private static final String HOME = "file:///android_asset/index.html";
	/**
	 * All zeros until a test fills it; 50000 bytes take many passes through the 1024-byte read
	 * buffer.
	 */
	private final byte[] apk = new byte[50000];
	/**
	 * The tests expect 2 to be offered as newer and 1 not to be.
	 */
	private String version = "2";

	private Main start() {
		// setup runs create, start and resume, so the page load and update check have begun by the
		// time the activity is returned.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static WebView web(Main main) {
		return (WebView) main.findViewById(R.id.Explorer);
	}

	private static Menu menu(android.app.Activity activity) {
		// RoboMenu lets onCreateOptionsMenu fill a menu without a window; the indexes used below
		// follow the order it adds items.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void startShowsHomePage() {
		WebView web = web(start());
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getAllowFileAccess());
		assertFalse(web.getSettings().supportZoom());
	}

	@Test
	public void titleShowsLoadingProgress() {
		Main main = start();
		WebChromeClient client = shadowOf(web(main)).getWebChromeClient();
		// A value below 100 puts the percentage in the title; 100 restores the full title.
		client.onProgressChanged(web(main), 40);
		assertEquals("随州交警网 (加载了40%)", main.getTitle().toString());
		client.onProgressChanged(web(main), 100);
		assertEquals("随州交警网 traffic.example [欢迎您]", main.getTitle().toString());
	}

	@Test
	public void linksOpenInsideAndBackStepsBack() {
		Main main = start();
		WebView web = web(main);
		// The shadow WebView keeps a history only of the pages it is told were shown.
		shadowOf(web).pushEntryToHistory(HOME);
		// True means the client loads the link in this same WebView instead of leaving it to
		// another app.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://traffic.example/driver"));
		assertEquals("http://traffic.example/driver", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://traffic.example/driver");
		pressBack(main);
		assertEquals(HOME, web.getUrl());
		assertFalse(main.isFinishing());
		// With only the home page left in history, Back finishes the activity.
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	private static void pressBack(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startWithoutNetworkOffersSettingsAndShowsErrorPage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
		// No active network makes Main's startup take its offline path.
		shadowOf(cm).setActiveNetworkInfo(null);
		Main main = start();
		assertEquals("无互联网连接", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可用的网络", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.settings.WirelessSettings", settings.getComponent().getClassName());
		assertEquals("file:///android_asset/err.html", shadowOf(web(main)).getLastLoadedUrl());
	}

	@Test
	public void menuGoesHomeOpensAboutAndExits() {
		Main main = start();
		Menu menu = menu(main);
		assertEquals("首页", menu.getItem(0).getTitle());
		main.onOptionsItemSelected(menu.getItem(0));
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), home.getComponent().getClassName());
		// Compared with equals, so no flag other than CLEAR_TOP may be set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		main.onOptionsItemSelected(menu.getItem(1));
		assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(menu.getItem(3));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutShowsVersionNameAndGoesBack() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.help_Text)).getText().toString();
		assertTrue(text, text.contains("当前版本: V 1.0 \n"));
		about.onOptionsItemSelected(menu(about).getItem(0));
		assertEquals(Main.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	// Serves the version file and the APK at the address that the string url names.
	private HttpServer serve() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8122), 0);
		server.createContext("/", exchange -> {
			// Any path but the APK's gets the version XML, whose url points back at this server.
			byte[] body = exchange.getRequestURI().getPath().equals("/sz122.apk") ? apk
					: ("<update><version>" + version + "</version><url>http://localhost:8122/sz122.apk</url></update>").getBytes();
			// A known body length makes the response carry a Content-Length, which the download
			// divides by.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 tries of 50 ms, about ten seconds; on timeout it returns quietly and the
		// next assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void checkOffersNewerVersionAndSaysWhenThereIsNone() throws Exception {
		HttpServer server = serve();
		try {
			Main main = start();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("软件更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// Changed only after the first check was answered, so the menu's check gets 1 and
			// shows the toast.
			version = "1";
			main.onOptionsItemSelected(menu(main).getItem(2));
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		} finally {
			// Stops at once, freeing the fixed port for the next test.
			server.stop(0);
		}
	}

	@Test
	public void updateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		// A fixed seed gives the same bytes on every run, and nonzero content shows that the saved
		// file matches the sent data.
		new java.util.Random(1).nextBytes(apk);
		HttpServer server = serve();
		try {
			Main main = start();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the button's handler, which shows the download dialog and starts the download.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("正在更新", shadowOf(download).getTitle());
			// The install intent starts only after DOWNLOAD_FINISH, so waiting for it means the
			// download is done.
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			// The last read brings count to 50000, and 50000*100/50000 is 100.
			assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
			assertFalse(download.isShowing());
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// Reads the file the intent points at and compares it byte for byte with what the
			// server sent.
			assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
		} finally {
			server.stop(0);
		}
	}
}
