/*
 * Covers the two secondary screens: PageActivity, which shows portal site pages opened from the
 * workspace, and ReaderActivity, which shows outside pages. Site pages are reached through
 * Host.openSite, so they start from the same intent the workspace sends. The tests check titles,
 * progress, the error panel, back and close, and how links are routed from each screen. The last
 * test checks that the reader runs in its own process, whose WebView data directory gets a suffix.
 */
package cn.com.sytator.zentracode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
    /**
     * The static page the site screen titles Store when it first loads.
     */
    private static final String STORE = Links.ORIGIN + "/static/taobao-store.html";
    /**
     * A store-app link whose h5Url parameter carries, encoded, the web shop page used as the
     * fallback; LinksTest classifies the same link.
     */
    static final String TAOBAO = "tbopen://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&h5Url=https%3A%2F%2Fshop.example%2F";

    /**
     * Resets toasts first so only this follow can produce the blocked toast. A gesture link is
     * consumed, yet no activity starts.
     */
    private static void assertBlocked(Activity activity, WebView web, String url) {
        ShadowToast.reset();
        assertTrue(Host.follow(web, url, true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sitePageShowsTitleProgressErrorAndGoesBack() {
        PageActivity page = Host.openSite(STORE);
        WebView web = Host.web(page);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(STORE, shadow.getLastLoadedUrl());
        // The title comes from the loaded page. Progress below 100 shows the bar; at 100 it turns
        // INVISIBLE rather than GONE.
        assertEquals("Store", Host.text(page, R.id.title));
        ProgressBar progress = page.findViewById(R.id.load);
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // A new page start puts back the generic site title. An error shows the panel, and retry
        // hides it and reloads the page that failed.
        shadow.getWebViewClient().onPageStarted(web, Links.ORIGIN + "/", null);
        assertEquals(page.getString(R.string.site_title), Host.text(page, R.id.title));
        shadow.getWebViewClient().onReceivedError(web, Host.request(Links.ORIGIN + "/", false), null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.panel).getVisibility());
        page.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.panel).getVisibility());
        assertEquals(Links.ORIGIN + "/", shadow.getLastLoadedUrl());

        // The back button goes back in history without finishing. System back with no history
        // finishes the page, and the close button also finishes it.
        shadow.setCanGoBack(true);
        page.findViewById(R.id.back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        PageActivity other = Host.openSite(Links.ORIGIN + "/?noswarm");
        other.findViewById(R.id.close).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void siteLinksOpenTheStoreAppOrReaderAndWorkspaceLinksClose() {
        PageActivity page = Host.openSite(STORE);
        WebView web = Host.web(page);
        ShadowToast.reset();
        // The store-app link needs a gesture. With one, the first attempt targets the store app's
        // package directly.
        Host.follow(web, TAOBAO, false);
        assertEquals(page.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        Host.follow(web, TAOBAO, true);
        assertEquals("com.taobao.taobao", shadowOf(page).getNextStartedActivity().getPackage());
        // With activity checks on, starting an intent nobody resolves fails. The app then falls
        // back to opening the shop URL from h5Url in ReaderActivity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.follow(web, TAOBAO, true);
        Intent shop = shadowOf(page).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("https://shop.example/", shop.getDataString());

        // A gesture outside link goes to the reader and an unknown portal path is blocked.
        assertTrue(Host.follow(web, "https://docs.example/guide", true));
        assertEquals("https://docs.example/guide", shadowOf(page).getNextStartedActivity().getDataString());
        assertBlocked(page, web, Links.ORIGIN + "/admin");
        // The site origin loads in place, while HOME ends the page and is consumed.
        assertFalse(Host.follow(web, Links.ORIGIN + "/", false));
        assertFalse(page.isFinishing());
        assertTrue(Host.follow(web, Links.HOME, false));
        assertTrue(page.isFinishing());
    }

    @Test
    public void readerPageShowsItsHostAndRefusesDownloadsLinksAndSitePages() {
        MainActivity main = Host.launch().get();
        // The reader starts from the intent the workspace sent for a gesture outside link, and its
        // title shows only the host.
        Host.follow(Host.ready(main), "https://docs.example/guide", true);
        ReaderActivity reader = Host.<ReaderActivity>start(shadowOf(main).getNextStartedActivity()).get();
        WebView web = Host.web(reader);
        assertEquals("https://docs.example/guide", shadowOf(web).getLastLoadedUrl());
        assertEquals("docs.example", Host.text(reader, R.id.title));
        ShadowToast.reset();
        // Downloads are refused in the reader, whether they come through the listener or through a
        // followed link.
        shadowOf(web).getDownloadListener().onDownloadStart(Links.ORIGIN + "/downloads/jcode-cli.tgz", "", "", "", 0);
        assertEquals(reader.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        assertBlocked(reader, web, Links.ORIGIN + "/downloads/jcode-cli.tgz");
        // Another outside host loads in place rather than opening something new.
        assertFalse(Host.follow(web, "https://other.example/", true));

        // Given a portal site URL, the reader finishes at once without setting up its layout, so
        // the container is absent.
        ReaderActivity site = Host.<ReaderActivity>start(new Intent(reader, ReaderActivity.class).setData(Uri.parse(Links.ORIGIN + "/"))).get();
        assertTrue(site.isFinishing());
        assertNull(site.findViewById(R.id.container));
    }

    @Test
    public void readerRunsInItsOwnProcessWithItsOwnWebViewData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest places ReaderActivity in the :reader process.
        String process = app.getPackageManager().getActivityInfo(new ComponentName(app, ReaderActivity.class), 0).processName;
        assertEquals(app.getPackageName() + ":reader", process);
        ShadowApplication.setProcessName(process);
        // Running onCreate again under that process name lets the application set its WebView data
        // directory suffix. The suffix is read back through reflection because the getter is not
        // public.
        app.onCreate();
        Method suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix");
        suffix.setAccessible(true);
        assertEquals("reader", suffix.invoke(null));
    }
}
