/*
 * Hosts the workspace web app in one WebView and keeps it behind a loading panel until the page
 * proves usable. start discards any old WebView, calls beginLoading and loads the chat page.
 * Client then vets each navigation and runs the bundled mobile.js when a page finishes. checkReady
 * polls until the app's markers exist, then hides the panel. Asynchronous JavaScript callbacks
 * compare a captured generation with the current one and drop results from an older load. Links
 * that leave the workspace go by their Links kind to PageActivity, ReaderActivity, the payment
 * app, the system browser or documents.
 */
package cn.com.sytator.zentracode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Scanner;

public final class MainActivity extends Activity {
    /**
     * Request code that marks the PageActivity result in onActivityResult; every other request
     * code is passed to documents.result.
     */
    private static final int REQUEST_SITE = 41;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted for 30 seconds by beginLoading; if checkReady has not removed it by then, the load
     * ends as a timeout failure.
     */
    private final Runnable timeout = () -> fail(R.string.timeout);
    private Documents documents;
    private WebView web;
    private FrameLayout container;
    private View panel;
    /**
     * Script text read once from the mobile.js asset in onCreate; in onPageFinished it must
     * evaluate to true, or the load fails.
     */
    private String mobile;
    /**
     * loading runs from beginLoading until checkReady succeeds or fail runs. ready turns true only
     * after checkReady sees the app markers, and it gates file choosers, downloads, back handling
     * and outside navigation.
     */
    private boolean ready, loading;
    /**
     * Order handed to the payment app, kept until onResume reports it back to the page; null while
     * no payment is outstanding.
     */
    private String returningOrder;
    /**
     * Session cookie captured before PageActivity opens and compared on return, to decide whether
     * a full reload is needed.
     */
    private String sessionBeforeSite;
    // Bumped on every load, failure and teardown so stale callbacks can detect they are outdated.
    private int generation;

    /**
     * onPageStarted calls this for every workspace navigation, so removing and reposting the
     * timeout gives each page a fresh 30-second window instead of what remains of an earlier one.
     */
    private void beginLoading() {
        loading = true;
        ready = false;
        generation++;
        showPanel(false, R.string.opening);
        ui.removeCallbacks(timeout);
        ui.postDelayed(timeout, 30_000L);
    }

    /**
     * Polls every 200 ms until the page has both a child under #app and the zentra-mobile element.
     * The gen argument ties the whole poll chain to one load, so a newer load or a failure ends it
     * silently.
     */
    private void checkReady(int gen) {
        if (!loading || generation != gen || web == null) return;
        web.evaluateJavascript(
                "!!(document.querySelector('#app > *') && document.getElementById('zentra-mobile'))", result -> {
                    // Checked again inside the callback because evaluation is asynchronous and the
                    // load may have been replaced in the meantime.
                    if (!loading || gen != generation) return;
                    if (!"true".equals(result)) ui.postDelayed(() -> checkReady(gen), 200);
                    else {
                        ui.removeCallbacks(timeout);
                        loading = false;
                        ready = true;
                        // Undoes the accessibility hiding that showPanel applied, so screen
                        // readers reach the page again.
                        container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                        panel.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Restricts the WebView to network content: no file or content URIs, no mixed content, no
     * popups or extra windows, no geolocation, and first-party cookies only. The user agent gets a
     * suffix appended to the default string.
     */
    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " ZentraCodeAndroid/1.0.2");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setWebViewClient(new Client());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView current, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser request is answered with null unless it comes from the live WebView,
                // the app is ready and the current page is a workspace page. Returning true
                // obliges the app to answer the callback, so the refusal still calls
                // onReceiveValue.
                if (current != web || !ready || Links.classify(current.getUrl()) != Links.Kind.WORKSPACE) {
                    callback.onReceiveValue(null);
                    return true;
                }
                return documents.open(callback, params);
            }
        });
        view.setDownloadListener((url, agent, disposition, mime, length) -> {
            // Downloads are ignored while loading and from a discarded WebView.
            if (ready && web == view) documents.download(url);
        });
    }

    private void confirmAuth(String url) {
        // Skipped while the activity is finishing or destroyed, since no dialog can be shown then.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.auth_title)
                .setMessage(R.string.auth_details)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.go_on, (dialog, which) -> openBrowser(url))
                .show();
    }

    /**
     * generation is bumped first, so pending callbacks are invalidated even when no WebView
     * exists. web is cleared before destroy, so callbacks that check web against their own view
     * return early.
     */
    private void disposeWeb() {
        generation++;
        ui.removeCallbacks(timeout);
        if (web == null) return;
        documents.cancelOpen();
        WebView view = web;
        web = null;
        container.removeView(view);
        view.destroy();
    }

    /**
     * Ends loading and shows the failure panel. The generation bump stops a pending readiness poll
     * or script callback from hiding that panel later.
     */
    private void fail(int message) {
        ready = loading = false;
        generation++;
        ui.removeCallbacks(timeout);
        showPanel(true, message);
    }

    private void handleBack() {
        // Before the app is ready, back only moves the task to the background.
        if (web == null || !ready) {
            moveTaskToBack(true);
            return;
        }
        int gen = generation;
        // The page may handle back itself through zentraBack. Only when that does not return true
        // does WebView history, or else backgrounding the task, take over.
        web.evaluateJavascript("!!(window.zentraBack && window.zentraBack())", result -> {
            if (web == null || generation != gen || "true".equals(result)) return;
            if (web.canGoBack()) web.goBack();
            else moveTaskToBack(true);
        });
    }

    private void openAlipay(String url, String order) {
        // The intent is pinned to one package, so only that app can receive the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage("com.eg.android.AlipayGphone")
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
            // Set only after startActivity succeeds, so onResume reports back only when the app
            // was really left. Gesture links pass an empty order, so the page is then told with an
            // empty string.
            returningOrder = order;
        } catch (ActivityNotFoundException | SecurityException e) {
            // On failure the page is told at once with an empty order, and a dialog explains why.
            returningOrder = null;
            paymentReturned("");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pay_title)
                    .setMessage(R.string.pay_details)
                    .setPositiveButton(R.string.pay_ok, null)
                    .show();
        }
    }

    private void openBrowser(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException e) {
            toast(R.string.no_handler);
        }
    }

    private void paymentReturned(String order) {
        // Dropped when no page is ready; the page function is optional, so its absence is not an
        // error.
        if (web != null && ready)
            web.evaluateJavascript(
                    "window.zentraPaymentReturned && window.zentraPaymentReturned('" + order + "')", null);
    }

    /**
     * Shared by the loading and failure states: failed swaps the spinner for the retry and browser
     * buttons and shows the unavailable title. Hiding the container's descendants from
     * accessibility keeps screen readers on the panel.
     */
    private void showPanel(boolean failed, int message) {
        panel.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(failed ? R.string.unavailable : R.string.app_name);
        ((TextView) findViewById(R.id.message)).setText(message);
        findViewById(R.id.spinner).setVisibility(failed ? View.GONE : View.VISIBLE);
        findViewById(R.id.retry).setVisibility(failed ? View.VISIBLE : View.GONE);
        findViewById(R.id.browser).setVisibility(failed ? View.VISIBLE : View.GONE);
        container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void start() {
        // disposeWeb must run first so old callbacks are invalidated. beginLoading then shows the
        // panel and arms the timeout before any page can start.
        disposeWeb();
        beginLoading();
        // A missing WebView provider or a constructor exception fails at once with the timeout
        // message instead of waiting out the full 30 seconds.
        if (WebView.getCurrentWebViewPackage() == null) {
            fail(R.string.timeout);
            return;
        }
        try {
            web = new WebView(this);
        } catch (RuntimeException e) {
            fail(R.string.timeout);
            return;
        }
        configure(web);
        container.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web.loadUrl(Links.HOME);
    }

    private void startCheckout(WebView view, String url) {
        // A checkout link becomes a payment only when Links yields an order and the page's
        // zentraTakePayment accepts it.
        String order = Links.checkoutOrder(url);
        if (order == null) return;
        int gen = generation;
        view.evaluateJavascript(
                "!!(window.zentraTakePayment && window.zentraTakePayment('" + order + "'))", result -> {
                    // Before launching the payment app, the callback checks that the same WebView
                    // is still live and ready, the generation is unchanged and the activity is
                    // alive.
                    if (web != view || !ready || gen != generation || isFinishing() || isDestroyed()) return;
                    if ("true".equals(result)) openAlipay(Links.alipayCheckout(url), order);
                    else toast(R.string.blocked);
                });
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_SITE) {
            String session = Links.sessionCookie(CookieManager.getInstance().getCookie(Links.HOME));
            // Objects.equals treats two null sessions as equal. A changed session rebuilds the
            // whole WebView; otherwise the page's theme attribute is reset from the stored
            // jcode-theme value, dark when it equals dark and light for anything else, including
            // missing.
            if (!Objects.equals(sessionBeforeSite, session)) start();
            else if (web != null && ready)
                web.evaluateJavascript(
                        "document.documentElement.dataset.theme=localStorage.getItem('jcode-theme')==='dark'?'dark':'light'",
                        null);
            // Cleared in both branches, so a later result never compares against an old snapshot.
            sessionBeforeSite = null;
        } else documents.result(request, result, data);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        container = findViewById(R.id.container);
        panel = findViewById(R.id.panel);
        documents = new Documents(this);
        // On Android 11 and later the window draws edge to edge, and the root pads itself by the
        // system bar, cutout and keyboard insets. Returning CONSUMED stops child views from
        // applying the same insets again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            findViewById(R.id.root)
                    .setOnApplyWindowInsetsListener((root, insets) -> {
                        Insets padding = insets.getInsets(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                        root.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                        return WindowInsets.CONSUMED;
                    });
        }
        // From API 33 back events arrive through the dispatcher; onBackPressed covers older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        findViewById(R.id.retry).setOnClickListener(button -> start());
        findViewById(R.id.browser).setOnClickListener(button -> openBrowser(Links.HOME));
        try (InputStream input = getAssets().open("mobile.js");
                Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
            mobile = scanner.next();
        } catch (IOException e) {
            // A missing asset crashes the activity instead of loading pages without the mobile
            // script.
            throw new IllegalStateException("Missing bundled interface", e);
        }
        start();
    }

    @Override
    protected void onDestroy() {
        documents.close();
        disposeWeb();
        // Clears every pending poll and posted task, so none of them runs after destruction.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (web != null) {
            web.onPause();
            // Flushing writes cookies to storage, including the session that onActivityResult
            // compares.
            CookieManager.getInstance().flush();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        String saved = returningOrder;
        if (saved != null) {
            // Cleared before reporting, so a second resume never reports the same order again.
            returningOrder = null;
            paymentReturned(saved);
        }
    }

    /**
     * Drives the load state from WebView events. Each handler compares its view with web, so
     * events from a discarded WebView have no effect.
     */
    private final class Client extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs the bundled script only on workspace pages during a load. Any result other than
            // true counts as a server failure.
            if (view != web || !loading || Links.classify(url) != Links.Kind.WORKSPACE) return;
            int gen = generation;
            view.evaluateJavascript(mobile, result -> {
                if (web != view || !loading || gen != generation) return;
                if ("true".equals(result)) checkReady(gen);
                else fail(R.string.server);
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (view != web) return;
            // Any non-workspace page that starts in the WebView is stopped and reported as
            // blocked. Workspace pages restart loading, which resets the timeout and invalidates
            // older callbacks.
            if (Links.classify(url) != Links.Kind.WORKSPACE) {
                view.stopLoading();
                fail(R.string.blocked);
                return;
            }
            documents.cancelOpen();
            beginLoading();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) {
            // Only main-frame failures end the load; subresource errors leave the page running.
            if (web == view && request.isForMainFrame()) fail(R.string.offline);
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (web == view && request.isForMainFrame()) fail(R.string.server);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the crash was handled, so the app process survives. The
            // dead WebView is discarded, and the failure panel offers a retry.
            if (web == view) {
                disposeWeb();
                fail(R.string.server);
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Main-frame requests that are not workspace GETs get an empty response instead of
            // reaching the network. Subresources and allowed pages return null and load normally.
            if (!request.isForMainFrame()) return null;
            if (!"GET".equals(request.getMethod())
                    || Links.classify(request.getUrl().toString()) != Links.Kind.WORKSPACE)
                return new WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation. Workspace links stay in the WebView, except
            // the /app path, which is redirected to the chat page.
            if (view != web || !request.isForMainFrame()) return true;
            String url = request.getUrl().toString();
            Links.Kind kind = Links.classify(url);
            if (kind == Links.Kind.WORKSPACE) {
                if ("/app".equals(request.getUrl().getPath())) {
                    view.loadUrl(Links.HOME);
                    return true;
                }
                return false;
            }
            // Links out of the workspace need a ready page and a GET; every branch below returns
            // true, so no outside page loads here.
            if (!ready || !request.getMethod().equals("GET")) return true;
            switch (kind) {
                case SITE:
                    sessionBeforeSite = Links.sessionCookie(
                            CookieManager.getInstance().getCookie(Links.HOME));
                    startActivityForResult(
                            new Intent(MainActivity.this, PageActivity.class)
                                    .setData(request.getUrl()),
                            REQUEST_SITE);
                    return true;
                case READER:
                    // Reader links open only on a user gesture, so links the page follows without
                    // a gesture cannot launch the reader.
                    if (request.hasGesture()) {
                        startActivity(new Intent(MainActivity.this, ReaderActivity.class)
                                .setData(request.getUrl()));
                        return true;
                    }
                    toast(R.string.blocked);
                    return true;
                case CHECKOUT:
                    startCheckout(view, url);
                    return true;
                case ALIPAY:
                    // Direct payment links also need a gesture; without one they are dropped
                    // without a message.
                    if (request.hasGesture()) openAlipay(url, "");
                    return true;
                case AUTH:
                    confirmAuth(url);
                    return true;
                case ATTACHMENT:
                    documents.download(url);
                    return true;
                default:
                    toast(R.string.blocked);
                    return true;
            }
        }
    }
}
