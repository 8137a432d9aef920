/*
 * Robolectric tests that launch MainActivity with a data URI and drive its WebView's download
 * listener against a local HTTP server. setUp runs before each test: it routes AsyncTask work onto
 * a single-thread executor, clears FileProvider's cached roots, starts the server and builds the
 * activity. The download helper feeds a URL to the listener, waits for the executor to drain, then
 * idles the main looper so posted toasts and startActivity calls run before the started Intent is
 * read. The blob test plays the script's part by calling the bridge directly.
 */
package com.landaria;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.landaria.webview.bridges.BlobDownloadInterface;
import com.landaria.webview.download.FileDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app as it starts: the launcher Activity, its WebView and the WebView's download listener. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One thread runs tasks in order, so when an empty task submitted later finishes, all earlier
     * work has finished too.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Any AsyncTask executed during the test runs on the executor, which download() can wait
        // on.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // FileProvider caches its roots, and Robolectric gives every test a new filesDir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it must be made accessible and is read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Serves its own path as the body, or 404 under /missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(UTF_8);
            // A 404 still carries a body; for "/files/report.pdf" the declared length is 17 bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("https://example.org/start"));
        // setup() runs the lifecycle through onCreate, so the WebView and its listener exist
        // afterwards.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setContentView(webView) leaves the WebView as the only child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Hands the URL to the WebView's download listener and returns the Intent it started, if any. */
    private Intent download(String url, String mimetype) throws Exception {
        // Arguments are URL, user agent, content disposition, MIME type and content length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "test", null, mimetype, 0);
        // The 10-second limit makes a hung download fail the test with a timeout instead of
        // blocking it.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, which the null assertions rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpened(Intent view, String mimetype, byte[] body) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(FileDownloader.AUTHORITY, view.getData().getAuthority());
        assertEquals(mimetype, view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(view.getData().getPath().startsWith("/downloads/"));
        // The content URI's path mirrors the file's path under filesDir, e.g.
        // /downloads/download123 maps to filesDir/downloads/download123.
        assertArrayEquals(body, Files.readAllBytes(new File(activity.getFilesDir(), view.getData().getPath()).toPath()));
    }

    @Test
    public void startHandsWebViewFileDownloaderAndLoadsIntentAddress() {
        assertTrue(shadowOf(webView).getDownloadListener() instanceof FileDownloader);
        assertEquals("https://example.org/start", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void httpDownloadIsSavedAndOpened() throws Exception {
        String url = base + "/files/report.pdf";
        assertOpened(download(url, "application/pdf"), "application/pdf", "/files/report.pdf".getBytes(UTF_8));
        assertEquals("Downloading file...", ShadowToast.getTextOfLatestToast());
        assertEquals(url, ((FileDownloader) shadowOf(webView).getDownloadListener()).getLastDownloadedUrl());
    }

    @Test
    public void noAppToViewShowsHandlerNotFound() throws Exception {
        // With checking on, starting an Activity that nothing resolves throws, so no Intent is
        // recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(download(base + "/files/report.pdf", "application/pdf"));
        assertEquals(activity.getString(R.string.file_downloader_file_handler_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadsOpenNothing() throws Exception {
        // Covers an HTTP 404, an unparseable URL, and a refused connection on port 1.
        assertNull(download(base + "/missing/report.pdf", "application/pdf"));
        assertNull(download("not a url", "application/pdf"));
        assertNull(download("http://127.0.0.1:1/report.pdf", "application/pdf"));
    }

    @Test
    public void savedNameSplitsGuessedNameAtLastDot() throws Exception {
        // ".bashrc" leaves an empty prefix, which becomes "download"; "a" is expected padded to
        // "a__", the three-character minimum createTempFile accepts.
        assertSavedName("/a.tar.gz", "a.tar", ".gz");
        assertSavedName("/.bashrc", "download", ".bashrc");
        assertSavedName("/a.pdf", "a__", ".pdf");
    }

    private void assertSavedName(String path, String prefix, String suffix) throws Exception {
        // A null MIME type makes the saved name depend on the URL alone.
        String name = download(base + path, null).getData().getLastPathSegment();
        // createTempFile puts digits between the prefix and the suffix.
        assertTrue(name, name.matches(Pattern.quote(prefix) + "\\d+" + Pattern.quote(suffix)));
    }

    @Test
    public void blobDownloadLoadsScriptAndBridgeSavesAndOpensData() throws Exception {
        String blobUrl = "blob:https://example.org/1234";
        // A blob URL is not fetched directly; the listener loads the script instead and starts
        // nothing.
        assertNull(download(blobUrl, "text/plain"));
        assertEquals(BlobDownloadInterface.getBase64StringFromBlobUrl(blobUrl), shadowOf(webView).getLastLoadedUrl());
        byte[] body = "blob bytes".getBytes(UTF_8);
        BlobDownloadInterface bridge = (BlobDownloadInterface) shadowOf(webView).getJavascriptInterface(BlobDownloadInterface.NAME);
        // NO_WRAP keeps the base64 on one line, as a browser's data URL would.
        bridge.getBase64FromBlobData("data:text/plain;base64," + Base64.encodeToString(body, Base64.NO_WRAP));
        // The bridge posts openFile to the main looper, so it must be idled before the Intent
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(shadowOf(activity).getNextStartedActivity(), "text/plain", body);
    }
}
