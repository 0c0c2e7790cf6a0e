/*
 * Runs the download path end to end under Robolectric against a local HTTPS portal that serves a
 * workspace attachment and a public package from a temporary folder. Each test starts a download,
 * either by following a link or by calling the WebView's download listener directly. It then
 * answers the document-creation dialog through the activity shadow and checks the bytes written or
 * the toast shown. The helpers poll with Host.await because a transfer finishes on another thread
 * and posts its result back to the main looper.
 */
package cn.com.sytator.zentracode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * SESSION is the value the portal is started with and the value tests put in hub_session. The
     * FILE path ends at f_1, matching the served folder files/f_1.
     */
    private static final String SESSION = "s3ss10n", FILE = Links.ORIGIN + "/api/files/f_1";
    /**
     * These are the exact bytes written into the served folder, so assertArrayEquals compares the
     * saved output with them byte for byte.
     */
    private static final byte[] REPORT = "quarterly report".getBytes(StandardCharsets.UTF_8), APK = {80, 75, 3, 4, 1, 2};
    /**
     * Shared by every test: started once in serve and stopped in stop. The failure test also adds
     * a handler to it and removes it again.
     */
    private static HttpsServer portal;

    @BeforeClass
    public static void serve() throws Exception {
        // FILE ends at f_1, yet the attachment test expects the save dialog to offer report.pdf,
        // so that name does not come from FILE's path.
        Path folder = Files.createTempDirectory("portal");
        Files.createDirectories(folder.resolve("files/f_1"));
        Files.write(folder.resolve("files/f_1/report.pdf"), REPORT);
        Files.write(folder.resolve("Zentra-Code-Android-1.0.2.apk"), APK);
        portal = PortalServer.start(folder, SESSION);
    }

    @AfterClass
    public static void stop() {
        // A delay of zero stops the server without waiting for exchanges still in progress.
        portal.stop(0);
    }

    private static IntentForResult awaitSaveDialog(Activity activity) throws InterruptedException {
        // Peeking first lets the loop wait without consuming anything; only once a
        // start-for-result exists is it taken off the queue and checked to be a create-document
        // request.
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        return save;
    }

    private static void awaitToast(Activity activity, int message) throws InterruptedException {
        // Matches only the most recent toast, so callers reset toasts first when an earlier toast
        // could carry the same text.
        Host.await(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Follows the link, checks the save dialog's name and type, and returns what the save wrote. */
    private static byte[] save(Activity activity, WebView web, String url, String name, String type) throws InterruptedException {
        // True means the WebView client handled the link itself instead of loading it in the page,
        // which is what starts the download.
        assertTrue(Host.follow(web, url, false));
        IntentForResult dialog = awaitSaveDialog(activity);
        assertEquals(name, dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(type, dialog.intent.getType());
        // Any content URI works here. Registering an output stream for it on the shadow resolver
        // makes everything the app writes to this URI land in saved.
        Uri target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        // Delivers RESULT_OK with the chosen URI as data, as the system picker would. This is what
        // lets the app write the fetched file to the target.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(target));
        // The saved toast marks the end of the write, so the bytes are read only after it appears.
        awaitToast(activity, R.string.saved);
        return saved.toByteArray();
    }

    @Test
    public void workspaceAttachmentIsFetchedWithTheSessionAndSaved() throws Exception {
        // The cookie is set before launch so the attachment request can carry the same session the
        // portal was started with.
        CookieManager.getInstance().setCookie(Links.HOME, "hub_session=" + SESSION);
        MainActivity activity = Host.launch().get();
        assertArrayEquals(REPORT, save(activity, Host.ready(activity), FILE, "report.pdf", "application/pdf"));
    }

    @Test
    public void sitePageSavesAPublicDownload() throws Exception {
        // A site page has no session cookie set here, so this download succeeds only because the
        // package is public.
        PageActivity page = Host.openSite(Links.ORIGIN + "/");
        assertArrayEquals(APK, save(page, Host.web(page), Links.ORIGIN + "/static/Zentra-Code-Android-1.0.2.apk",
                "Zentra-Code-Android-1.0.2.apk", "application/vnd.android.package-archive"));
    }

    @Test
    public void downloadFailuresEndWithTheirMessage() throws Exception {
        MainActivity activity = Host.launch().get();
        WebView web = Host.ready(activity);
        DownloadListener listener = shadowOf(web).getDownloadListener();
        // With no session cookie at all, the refusal is checked synchronously and the transfer
        // view stays GONE, so nothing is fetched.
        listener.onDownloadStart(FILE, "", "", "", 0);
        assertEquals(activity.getString(R.string.unauthorized), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.transfer).getVisibility());

        // An expired session is refused only after the request, so this case needs awaitToast
        // rather than a direct check.
        CookieManager.getInstance().setCookie(Links.HOME, "hub_session=expired");
        // Without this reset, the unauthorized toast from the first attempt would satisfy the wait
        // at once.
        ShadowToast.reset();
        listener.onDownloadStart(FILE, "", "", "", 0);
        awaitToast(activity, R.string.unauthorized);

        CookieManager.getInstance().setCookie(Links.HOME, "hub_session=" + SESSION);
        listener.onDownloadStart(FILE, "", "", "", 0);
        // The second start comes while the first transfer is still running and is turned away at
        // once with the busy toast.
        listener.onDownloadStart(FILE, "", "", "", 0);
        assertEquals(activity.getString(R.string.busy), ShadowToast.getTextOfLatestToast());
        IntentForResult dialog = awaitSaveDialog(activity);
        ShadowToast.reset();
        // Cancelling the save must end quietly: the transfer view hides, no toast appears and the
        // staged file in the cache folder is removed.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        Host.await(() -> activity.findViewById(R.id.transfer).getVisibility() == View.GONE);
        assertEquals(0, ShadowToast.shownToastCount());
        // list() returns null for a missing folder, so this check also requires that
        // attachment-transfer still exists after the cleanup.
        assertEquals(0, new File(activity.getCacheDir(), "attachment-transfer").list().length);

        // A bare 200 response carrying REPORT's bytes at the public download path; the test
        // expects this transfer to end with the save_failed toast.
        portal.createContext("/downloads/jcode-cli.tgz", exchange -> {
            exchange.sendResponseHeaders(200, REPORT.length);
            exchange.getResponseBody().write(REPORT);
            exchange.close();
        });
        listener.onDownloadStart(Links.ORIGIN + "/downloads/jcode-cli.tgz", "", "", "", 0);
        awaitToast(activity, R.string.save_failed);
        // Removed again so the handler does not stay on the shared server after this test.
        portal.removeContext("/downloads/jcode-cli.tgz");
    }
}
