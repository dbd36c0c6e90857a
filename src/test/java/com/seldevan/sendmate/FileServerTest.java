package com.seldevan.sendmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.TextView;

import com.seldevan.sendmate.paid.R;
import com.seldevan.sendmate.settings.SettingsActivity;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/** The web pages, through MainActivity started and sharing and real HTTP on port 8888. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File root;
	private ActivityController<MainActivity> controller;
	private int code;
	private String type;

	@Before
	public void setUp() throws Exception {
		// Disables connection reuse in HttpURLConnection, so each request opens its own connection
		// to the server.
		System.setProperty("http.keepAlive", "false");
		root = temp.newFolder("phone");
		Start.setUpDevice(root);
	}

	/**
	 * controller is set only here, so every test must call share before tearDown runs; tests
	 * create their files first.
	 */
	private void share() {
		controller = Start.launch();
		controller.get().findViewById(R.id.fab).performClick();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private File file(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * For codes 400 and up getInputStream throws, so the error stream is read instead; code and
	 * type stay in fields for the asserts that follow the call.
	 */
	private byte[] request(String method, String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body);
		}
		code = connection.getResponseCode();
		type = connection.getContentType();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in.readAllBytes();
	}

	private String get(String path) throws Exception {
		return new String(request("GET", path, null, null), StandardCharsets.UTF_8);
	}

	/**
	 * Idles the main looper first, so text updates posted to the main thread have run before the
	 * info text is read.
	 */
	private String info() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) controller.get().findViewById(R.id.txtInfo)).getText().toString();
	}

	/**
	 * commit writes synchronously, so the very next request already sees the value.
	 */
	private void setting(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else editor.putString(key, (String) value);
		editor.commit();
	}

	/**
	 * Each name must first appear after the previous one; a missing name gives -1 and fails.
	 * Example: page "b a" with names a, b gives 2, then 0, and fails on b.
	 */
	private static void assertOrder(String page, String... names) {
		int last = -1;
		for (String name : names) {
			int at = page.indexOf(name);
			assertTrue(name + " after " + last, at > last);
			last = at;
		}
	}

	@Test
	public void browsesFoldersFirstWithoutHiddenFilesAndLinksBack() throws Exception {
		file("zeta.txt", "z");
		file(".secret", "s");
		file("Docs/inner/note.md", "n");
		// The quote and angle brackets check that the name is escaped in links, labels and the
		// delete script.
		file("Docs/it's <new>.txt", "q");
		share();
		String page = get("/");
		assertEquals(200, code);
		// Folders come before files, a file is shown as name, extension and size, and the hidden
		// .secret is not listed.
		assertOrder(page, "Phone", "href=\"" + root + "/Docs\"", "zeta<br>TXT&nbsp;-&nbsp;1by");
		assertFalse(page.contains(".secret"));
		page = get(root + "/Docs/inner");
		// A nested folder links back to the phone root through /raizTelefono and to its parent
		// folder.
		assertOrder(page, "href=\"/raizTelefono\"", "href=\"" + root + "/Docs\"", "/inner</a>", "note<br>MD");
		page = get(root + "/Docs");
		// Inside the setBorrable script argument, the escaped quote also gets a backslash.
		assertOrder(page, "setBorrable('" + root + "/Docs/it\\&#39;s &lt;new&gt;.txt')", "it&#39;s &lt;new&gt;<br>",
				"href=\"" + root + "/Docs/it&#39;s &lt;new&gt;.txt\"");
		assertFalse(page.contains("<new>"));
		get(root + "/Docs/it's%20%3Cnew%3E.txt");
		// The URL-encoded request downloads the file, and the info text shows its decoded name.
		assertTrue(info().contains("Downloading:\nit's <new>.txt"));
		assertTrue(get("/raizTelefono").contains("zeta"));
	}

	@Test
	public void phoneRootShowsOnlyStandardFoldersWhenAllFoldersAreOff() throws Exception {
		new File(root, Environment.DIRECTORY_DCIM).mkdirs();
		new File(root, "Private").mkdirs();
		// With show_all_folders_switch off, the root lists the standard folders such as DCIM and
		// hides other folders such as Private.
		setting("show_all_folders_switch", false);
		share();
		String page = get("/");
		assertTrue(page.contains("/" + Environment.DIRECTORY_DCIM + "\""));
		assertFalse(page.contains("Private"));
		assertTrue(get(root + "/" + Environment.DIRECTORY_DCIM).contains("/DCIM</a>"));
	}

	@Test
	public void ordersFilesByNameExtensionOrDate() throws Exception {
		// The default order is by name. Setting 2 orders by extension (aa, mm, zz), and setting 3
		// by date, newest first (3000000, 2000000, 1000000).
		file("b.aa", "1").setLastModified(1000000);
		file("c.zz", "1").setLastModified(3000000);
		file("a.mm", "1").setLastModified(2000000);
		share();
		assertOrder(get("/"), "a.mm", "b.aa", "c.zz");
		setting("files_order_list", "2");
		assertOrder(get("/"), "b.aa", "a.mm", "c.zz");
		setting("files_order_list", "3");
		assertOrder(get("/"), "c.zz", "a.mm", "b.aa");
	}

	@Test
	public void whatTheSettingsScreenChangesIsReadByTheNextRequest() throws Exception {
		file("a.txt", "a").setLastModified(1000000);
		// b keeps the current time, so it is newer than a and comes first once order 3 is chosen.
		File b = file("b.txt", "b");
		share();
		// The settings screen writes to the same preferences, so its changes apply without
		// restarting sharing.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertOrder(get("/"), "a.txt", "b.txt");
		((ListPreference) settings.findPreference("files_order_list")).setValue("3");
		assertOrder(get("/"), "b.txt", "a.txt");
		((SwitchPreference) settings.findPreference("delete_switch")).setChecked(false);
		get("/delete?list=" + b);
		// With delete_switch unchecked on the screen, the listed file survives the delete request.
		assertTrue(b.exists());
	}

	@Test
	public void downloadsAFileAndShowsIt() throws Exception {
		file("Docs/report.txt", "the bytes");
		share();
		assertEquals("the bytes", get(root + "/Docs/report.txt"));
		// Downloads are sent as application/octet-stream, whatever the file's extension.
		assertEquals("application/octet-stream", type);
		assertTrue(info().contains("Downloading:\nreport.txt"));
	}

	@Test
	public void iconsAreTheImageOnlyWithThumbnailsOnAndInsideStorage() throws Exception {
		File image = file("pic.png", "png bytes");
		file("a.txt", "text");
		share();
		// ?icon on an image inside storage returns the image's own bytes as its thumbnail.
		assertEquals("png bytes", get(image + "?icon"));
		byte[] generic = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.generico).readAllBytes();
		byte[] folder = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.folder).readAllBytes();
		// Other files get the generic SVG icon, and the /.folder path gets the folder icon.
		assertArrayEquals(generic, request("GET", root + "/a.txt?icon", null, null));
		assertEquals("image/svg+xml", type);
		assertArrayEquals(folder, request("GET", "/.folder?icon", null, null));
		File outside = temp.newFile("out.png");
		// An image outside the storage root gets the generic icon, not its bytes.
		assertArrayEquals(generic, request("GET", outside + "?icon", null, null));
		// With thumbnails off, even an image inside storage gets the generic icon.
		setting("show_thumbnails_switch", false);
		assertArrayEquals(generic, request("GET", image + "?icon", null, null));
	}

	@Test
	public void uploadsEachFileIntoTheCurrentFolderUnderAFreeName() throws Exception {
		file("Up/a.txt", "old");
		share();
		get(root + "/Up");
		// The earlier GET makes Up the current folder for uploads. The body has two parts, and its
		// boundary XyZ must match the one in the Content-Type header.
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"file%d\"; filename=\"%s\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n%s\r\n";
		String body = String.format(part, 0, "a.txt", "new a") + String.format(part, 1, "b.bin", "new b") + "--XyZ--\r\n";
		request("POST", "/", "multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, code);
		// a.txt already existed, so it is kept and the upload becomes "a (1).txt"; b.bin had no
		// clash and keeps its name.
		assertEquals("old", new String(Files.readAllBytes(new File(root, "Up/a.txt").toPath())));
		assertEquals("new a", new String(Files.readAllBytes(new File(root, "Up/a (1).txt").toPath())));
		assertEquals("new b", new String(Files.readAllBytes(new File(root, "Up/b.bin").toPath())));
		assertTrue(info().contains("Uploaded:\na (1).txt"));
	}

	@Test
	public void deletesListedFilesInsideStorageOnlyAndObeysTheSetting() throws Exception {
		File a = file("a.txt", "a");
		File b = file("b.txt", "b");
		File folder = new File(root, "Keep");
		folder.mkdirs();
		File outside = temp.newFile("outside.txt");
		share();
		// The list also names a folder and a file outside storage; only the two files inside
		// storage are deleted, and the page returned still lists Keep.
		String page = get("/delete?list=" + a + "," + b + "," + folder + "," + outside);
		assertFalse(a.exists() || b.exists());
		assertTrue(folder.exists() && outside.exists());
		assertTrue(page.contains("Keep"));
		assertTrue(info().contains("Deleted:\na.txt\nDeleted:\nb.txt"));
		File c = file("c.txt", "c");
		// With delete_switch off, c is kept and the info text says deleting is turned off.
		setting("delete_switch", false);
		get("/delete?list=" + c);
		assertTrue(c.exists());
		assertTrue(info().contains("Deleting is turned off"));
	}

	/** A phone with an SD card: getExternalFilesDirs' second entry is on it. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowContextWithSdCard extends ShadowContextImpl {
		/**
		 * Set by the test before the activity starts; it is static because Robolectric creates the
		 * shadow instance itself.
		 */
		static File sdCard;

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			// The app's folder on the card is created so the returned second entry exists on disk.
			File onCard = new File(sdCard, "Android/data/com.seldevan.sendmate.paid/files");
			onCard.mkdirs();
			// The first entry comes from the normal implementation and the second is on the card;
			// the test expects this pair to make the root page offer verRaizSd().
			return new File[] {super.getExternalFilesDirs(type)[0], onCard};
		}
	}

	@Test
	@Config(shadows = ShadowContextWithSdCard.class)
	public void sdCardRootHasItsButtonWhenThereIsOne() throws Exception {
		File sd = ShadowContextWithSdCard.sdCard = temp.newFolder("sd");
		new File(sd, "card.txt").createNewFile();
		share();
		// The root page gets the SD button, /raizSD lists the card's files with its location, and
		// a folder on the card links back to /raizSD.
		assertTrue(get("/").contains("verRaizSd()"));
		String page = get("/raizSD");
		assertTrue(page.contains("card<br>TXT") && page.contains("Location:&nbsp;SD card"));
		assertTrue(get(sd + "/Android").contains("href=\"/raizSD\""));
	}

	@Test
	public void noSdCardIsSaid() throws Exception {
		share();
		// Without the SD card shadow, the root page says No SD card.
		assertTrue(get("/").contains("No SD card"));
	}

	@Test
	public void servesTheFavicon() throws Exception {
		share();
		byte[] icon = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.favicon).readAllBytes();
		assertArrayEquals(icon, request("GET", "/favicon.ico", null, null));
		assertEquals("image/png", type);
	}

	@Test
	public void errorsHaveTheirCodes() throws Exception {
		share();
		// A path outside storage gives Error 003 with status 400.
		assertTrue(get(temp.newFile("outside.txt").getPath()).contains("Error 003"));
		assertEquals(400, code);
		// The URL carries an encoded '<'; the error page must show it escaped inside &quot; quotes
		// and never as raw markup.
		String page = get("/%25%3Cb");
		assertTrue(page.contains("&quot;&lt;b&quot;") && !page.contains("\"<b\""));
		// A multipart body without a boundary is refused with 400, and 004 appears in the info
		// text.
		request("POST", "/", "multipart/form-data", "x".getBytes());
		assertEquals(400, code);
		assertTrue(info().contains("004"));
		// Once storage is unmounted, even the root page gives Error 002.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(get("/").contains("Error 002"));
	}

	/** A request from the address; NanoHTTPD reports every loopback client as 127.0.0.1. */
	private static NanoHTTPD.Response fromClient(String address) {
		// The proxy session answers four methods, client address, GET, "/" and empty parameters;
		// every other method returns null.
		NanoHTTPD.IHTTPSession session = (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(FileServerTest.class.getClassLoader(),
				new Class<?>[] {NanoHTTPD.IHTTPSession.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getRemoteIpAddress": return address;
						case "getMethod": return NanoHTTPD.Method.GET;
						case "getUri": return "/";
						case "getParameters": return new HashMap<String, List<String>>();
						default: return null;
					}
				});
		// Calls serve directly, without a socket, so the server sees an address other than
		// 127.0.0.1.
		return MainActivity.server.serve(session);
	}

	@Test
	public void eachNewClientIsShownAndASecondIsRefusedWithoutMultipleUsers() throws Exception {
		share();
		get("/");
		assertTrue(info().contains("New user:\n127.0.0.1"));
		assertEquals(NanoHTTPD.Response.Status.OK, fromClient("192.0.2.7").getStatus());
		assertTrue(info().contains("New user:\n192.0.2.7"));
		controller.get().findViewById(R.id.fab).performClick();
		setting("multiple_users_switch", false);
		controller.get().findViewById(R.id.fab).performClick();
		get("/");
		assertEquals(200, code);
		assertNull(fromClient("192.0.2.7"));
	}
}
