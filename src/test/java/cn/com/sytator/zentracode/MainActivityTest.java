/*
 * Exercises MainActivity, the workspace screen, through Robolectric shadows. It covers the loading
 * panel and its readiness handshake with the page, and the failure panel for timeouts, network,
 * HTTP and script errors and foreign hosts. It also covers the order of back handling and where
 * each kind of link followed from the page leads. Tests call the WebView and chrome client
 * callbacks directly and answer script evaluations with Host.answer. Each step therefore has to
 * follow the order in which the activity evaluates its scripts.
 */
package cn.com.sytator.zentracode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Appears both in return_url and in biz_content of CHECKOUT; Links.checkoutOrder requires the
     * two copies to match.
     */
    private static final String ORDER = "ZC20261218093000ABCDEF12";
    static final String CHECKOUT = "https://openapi.alipay.com/gateway.do?method=alipay.trade.wap.pay&app_id=YOUR_ALIPAY_APP_ID"
            + "&sign_type=RSA2&sign=c2lnbmVk&notify_url=https%3A%2F%2Fportal.example%2Fapi%2Fpayments%2Falipay%2Fnotify"
            + "&return_url=https%3A%2F%2Fportal.example%2Fchat%3Fpay_order%3D" + ORDER
            + "&biz_content=%7B%22out_trade_no%22%3A%22" + ORDER + "%22%2C%22product_code%22%3A%22QUICK_WAP_WAY%22%7D";

    /**
     * A failure shows the panel with the unavailable title, the given message, and both the retry
     * and browser buttons visible.
     */
    private static void assertFailed(Activity activity, int message) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel).getVisibility());
        assertEquals(activity.getString(R.string.unavailable), Host.text(activity, R.id.title));
        assertEquals(activity.getString(message), Host.text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser).getVisibility());
    }

    private static WebView retry(Activity activity) {
        // Retry must build a new WebView rather than reload the old one. The new one loads HOME
        // and the message goes back to opening.
        WebView old = Host.web(activity);
        activity.findViewById(R.id.retry).performClick();
        WebView web = Host.web(activity);
        assertNotSame(old, web);
        assertEquals(Links.HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.opening), Host.text(activity, R.id.message));
        return web;
    }

    @Test
    public void startShowsTheWorkspaceOnceThePageIsReady() throws Exception {
        MainActivity activity = Host.launch().get();
        WebView web = Host.web(activity);
        ShadowWebView page = shadowOf(web);
        // Launch loads HOME at once and shows the spinner; the println lines only report progress
        // in the test output.
        assertEquals(Links.HOME, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
        System.out.println("Workspace screen: " + Host.text(activity, R.id.title) + ": " + Host.text(activity, R.id.message)
                + " (loading " + page.getLastLoadedUrl() + ")");

        page.getWebViewClient().onPageStarted(web, Links.HOME, null);
        page.getWebViewClient().onPageFinished(web, Links.HOME);
        // After the page finishes, the first script evaluated is the whole mobile.js asset,
        // unchanged.
        try (InputStream mobile = activity.getAssets().open("mobile.js")) {
            assertEquals(new String(mobile.readAllBytes(), StandardCharsets.UTF_8), page.getLastEvaluatedJavascript());
        }
        // Answering true to mobile.js starts the readiness poll, whose script contains
        // zentra-mobile.
        Host.answer(web, "true");
        assertTrue(page.getLastEvaluatedJavascript().contains("zentra-mobile"));
        Object poll = page.getLastEvaluatedJavascriptCallback();
        // A false poll answer schedules another poll within 200 ms, seen as a new callback object,
        // and the panel stays up meanwhile.
        Host.answer(web, "false");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotSame(poll, page.getLastEvaluatedJavascriptCallback());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel).getVisibility());
        Host.answer(web, "true");
        assertEquals(View.GONE, activity.findViewById(R.id.panel).getVisibility());
        // Thirty seconds of looper time after readiness must not bring the panel back, although
        // the same span causes a timeout when the page never loads.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, activity.findViewById(R.id.panel).getVisibility());
        System.out.println("Workspace screen: panel hidden, " + page.getLastLoadedUrl() + " is shown");
    }

    @Test
    public void loadFailuresOfferRetryAndTheBrowser() {
        MainActivity activity = Host.launch().get();
        // With no page events at all, thirty seconds of looper time is enough to show the timeout
        // failure.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFailed(activity, R.string.timeout);
        activity.findViewById(R.id.browser).performClick();
        // The browser button hands HOME to an outside app with ACTION_VIEW.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Links.HOME, browser.getDataString());

        WebView web = retry(activity);
        // A main-frame network error shows offline and an HTTP error shows server.
        shadowOf(web).getWebViewClient().onReceivedError(web, Host.request(Links.HOME, false), null);
        assertFailed(activity, R.string.offline);

        web = retry(activity);
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, Host.request(Links.HOME, false), null);
        assertFailed(activity, R.string.server);

        web = retry(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, Links.HOME, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, Links.HOME);
        // mobile.js answering false is a server failure, not a reason to poll again.
        Host.answer(web, "false");
        assertFailed(activity, R.string.server);

        web = retry(activity);
        // A page starting on a host other than the workspace's is reported as blocked.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        assertFailed(activity, R.string.blocked);
    }

    @Test
    public void backAsksThePageThenHistoryThenMovesTheTaskBack() {
        MainActivity activity = Host.launch().get();
        WebView web = Host.ready(activity);
        ShadowWebView page = shadowOf(web);
        // Back first asks the page through a script containing zentraBack. Only a false answer
        // moves on to WebView history, and only when there is no history is the task moved back
        // instead of the activity finishing.
        activity.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("zentraBack"));
        Host.answer(web, "true");
        page.setCanGoBack(true);
        activity.onBackPressed();
        Host.answer(web, "false");
        // One goBack after the second press, and the task has not moved back, because history was
        // available then.
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.setCanGoBack(false);
        activity.onBackPressed();
        Host.answer(web, "false");
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void siteLinkOpensPageAndItsReturnReloadsOnlyForANewSession() {
        // The session is set before launch so the return from the site page can compare it with
        // the one in force at that point.
        CookieManager.getInstance().setCookie(Links.HOME, "hub_session=first");
        MainActivity activity = Host.launch().get();
        WebView web = Host.ready(activity);
        assertTrue(Host.follow(web, Links.ORIGIN + "/", false));
        IntentForResult site = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PageActivity.class.getName(), site.intent.getComponent().getClassName());
        assertEquals(Links.ORIGIN + "/", site.intent.getDataString());
        // A cancelled return with the same session keeps the same WebView and only runs a script
        // containing jcode-theme.
        shadowOf(activity).receiveResult(site.intent, Activity.RESULT_CANCELED, null);
        assertSame(web, Host.web(activity));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("jcode-theme"));

        Host.follow(web, Links.ORIGIN + "/?noswarm", false);
        site = shadowOf(activity).getNextStartedActivityForResult();
        // The session changes while the site page is open, so its return destroys the old WebView
        // and loads HOME in a fresh one.
        CookieManager.getInstance().setCookie(Links.HOME, "hub_session=second");
        shadowOf(activity).receiveResult(site.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(Links.HOME, shadowOf(Host.web(activity)).getLastLoadedUrl());
    }

    @Test
    public void readerAuthAppAndOtherLinksGoByTheirKind() {
        MainActivity activity = Host.launch().get();
        WebView web = Host.ready(activity);
        // An outside link without a gesture is consumed, starts nothing and shows the blocked
        // toast.
        assertTrue(Host.follow(web, "https://docs.example/guide", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        // The same link with a gesture opens ReaderActivity with that URL as data.
        Host.follow(web, "https://docs.example/guide", true);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("https://docs.example/guide", reader.getDataString());

        // An auth link starts nothing until the user confirms a dialog titled auth_title.
        Host.follow(web, "https://github.com/login/device", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.auth_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The browser start after the confirm is only checked once the main looper has been idled.
        shadowOf(getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://github.com/login/device", browser.getDataString());

        // /app is kept in the workspace WebView, which then loads HOME; HOME itself returns false
        // so the WebView loads it normally.
        web.loadUrl(Links.ORIGIN + "/app");
        assertTrue(Host.follow(web, Links.ORIGIN + "/app", false));
        assertEquals(Links.HOME, shadowOf(web).getLastLoadedUrl());
        assertFalse(Host.follow(web, Links.HOME, false));

        ShadowToast.reset();
        // A gesture does not unblock an unknown portal path.
        assertTrue(Host.follow(web, Links.ORIGIN + "/admin", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutAsksThePageOpensThePaymentAppAndReportsTheOrderOnResume() {
        ActivityController<MainActivity> app = Host.launch();
        MainActivity activity = app.get();
        WebView web = Host.ready(activity);
        // Before the payment app opens, the page is asked through zentraTakePayment with the order
        // from the checkout URL.
        assertTrue(Host.follow(web, CHECKOUT, false));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("zentraTakePayment('" + ORDER + "')"));
        Host.answer(web, "true");
        // Answering true starts the payment app's package with the wrapped checkout link from
        // Links.alipayCheckout.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.eg.android.AlipayGphone", pay.getPackage());
        assertEquals(Links.alipayCheckout(CHECKOUT), pay.getDataString());
        // Pausing and resuming stands in for coming back from the payment app; the page is then
        // told the order returned.
        app.pause().resume();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("zentraPaymentReturned('" + ORDER + "')"));

        String alipay = "alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fqr.alipay.com%2Fabc123";
        // A direct payment-app link starts nothing without a gesture and opens only when a gesture
        // is present.
        Host.follow(web, alipay, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.follow(web, alipay, true);
        assertEquals(alipay, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileChooserGetsThePickedUriOnceAndNullWhenCancelled() {
        MainActivity activity = Host.launch().get();
        WebView web = Host.ready(activity);
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Returning true means the app takes over the callback. The pick request is
        // ACTION_OPEN_DOCUMENT even though Chooser.createIntent returns null.
        assertTrue(chrome.onShowFileChooser(web, answers::add, new Chooser()));
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The same result is delivered twice, yet the callback gets exactly one answer, so the app
        // drops the callback after its first use.
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {file}, answers.get(0));

        chrome.onShowFileChooser(web, answers::add, new Chooser());
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling still answers the callback, with null.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    /**
     * Open mode with no accept types, no capture, no title or hint, and no intent of its own.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
