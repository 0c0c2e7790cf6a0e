/*
 * Drives app activities under Robolectric the way the system and a WebView renderer would. start
 * resolves an intent through the package manager to an activity class and builds it fully set up.
 * ready, answer and follow invoke the page callbacks and script results a real page would produce.
 * Tests chain these: launch then ready gives a workspace WebView past its readiness checks, and
 * openSite builds on that to get the intent the workspace hands to PageActivity. await bridges
 * background work by idling the main looper until a condition holds.
 */
package cn.com.sytator.zentracode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: starts an activity from an intent as the manifest resolves
 * it, and sends the page events and script results that a WebView renderer would.
 */
final class Host {
    /**
     * Only static helpers; never instantiated.
     */
    private Host() {}

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) {
        // Registers a current WebView package with the shadow before every build, so activity code
        // that asks for one gets a value.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // The class comes from the manifest's resolution of the intent, not from the caller. T is
        // an unchecked cast, so a wrong type argument fails only where the result is used. setup()
        // takes the activity through creation to the resumed state.
        ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(info.name), intent).setup();
        } catch (ClassNotFoundException e) {
            // A resolved name with no loadable class fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    static ActivityController<MainActivity> launch() {
        // The launcher intent of the app's own package, which tests use as a MainActivity.
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The workspace hands a SITE link to PageActivity, which starts from that intent. */
    static PageActivity openSite(String url) {
        // If following the URL does not start an activity for result, the next line hits a null
        // and the test fails there. Clearing the queue keeps that intent from showing up in later
        // checks on main.
        MainActivity main = launch().get();
        follow(ready(main), url, false);
        Intent site = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).clearNextStartedActivities();
        return Host.<PageActivity>start(site).get();
    }

    static WebView web(Activity activity) {
        // Looks the WebView up again on each call because retry swaps in a new instance under the
        // same container.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The workspace page starts, finishes, runs mobile.js and passes the readiness poll. */
    static WebView ready(Activity activity) {
        WebView web = web(activity);
        // Page start and finish for HOME. The first "true" then answers the mobile.js evaluation
        // and the second answers the readiness poll; the order matters because answer replies to
        // whichever script was evaluated last.
        shadowOf(web).getWebViewClient().onPageStarted(web, Links.HOME, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, Links.HOME);
        answer(web, "true");
        answer(web, "true");
        return web;
    }

    static void answer(WebView web, String result) {
        // The shadow keeps only the most recent evaluation callback, so each answer must come
        // right after the evaluation it belongs to.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    static WebResourceRequest request(String url, boolean gesture) {
        // A main-frame GET with no redirect and no headers. Only the gesture flag varies; tests
        // use it to tell user taps from navigation the page starts by itself.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static boolean follow(WebView web, String url, boolean gesture) {
        // Returns the client's verdict: true when the app handles the URL itself, false when the
        // WebView may load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, gesture));
    }

    /** Runs the main looper until the condition holds, for work handed back from another thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks first, so a condition that already holds returns at once. Otherwise up to 500
        // rounds of 20 ms sleep plus a main-looper idle, about ten seconds in all, so results
        // posted from other threads get to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check after the final idle, so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
