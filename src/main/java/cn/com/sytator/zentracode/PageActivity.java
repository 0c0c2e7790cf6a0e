/*
 * Hosts one WebView that shows only URLs whose Links kind matches the activity's mode: SITE for
 * PageActivity, READER for the ReaderActivity subclass. onCreate checks the intent URL, builds the
 * layout and calls open, which creates and configures the WebView on first use and loads current.
 * The inner Client keeps navigation inside the permitted kind and hands other kinds to other
 * activities or to Documents. The field web is shared state: every callback compares its view with
 * web, so events from a disposed WebView are ignored.
 */
package cn.com.sytator.zentracode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;

public class PageActivity extends Activity {
    /**
     * Set during construction and fixed for the activity's life; reader mode turns off downloads
     * and Documents and accepts only READER URLs.
     */
    private final boolean reader = this instanceof ReaderActivity;

    private ProgressBar progress;
    private View error;
    private WebView web;
    private Documents documents;
    /**
     * Holds the URL passed in the intent, then the latest permitted page that started loading, so
     * Retry reloads the most recent page.
     */
    private String current;

    /**
     * Steps back through WebView history first and closes the activity only when there is no
     * history or no WebView, as after a renderer crash.
     */
    private void back() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else finish();
    }

    private void blocked() {
        Toast.makeText(this, R.string.blocked, Toast.LENGTH_SHORT).show();
    }

    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setWebViewClient(new Client());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int percent) {
                // Progress from a WebView that has been replaced or disposed is dropped.
                if (web != view) return;
                progress.setProgress(percent);
                // INVISIBLE rather than GONE keeps the bar's space, so the page does not shift
                // when loading ends.
                progress.setVisibility(percent >= 100 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // A download goes ahead only from the current WebView, in site mode, for an ATTACHMENT
            // URL whose Links.download result passes publicDownload; documents is non-null on that
            // path because reader is false.
            if (web != view || reader || Links.classify(url) != Links.Kind.ATTACHMENT || !Links.publicDownload(Links.download(url))) {
                blocked();
                return;
            }
            documents.download(url);
        });
    }

    /**
     * web is cleared before destroy so callbacks fired during teardown fail their web == view
     * checks, and the view leaves the container before it is destroyed.
     */
    private void dispose() {
        WebView view = web;
        if (view == null) return;
        web = null;
        ((FrameLayout) findViewById(R.id.container)).removeView(view);
        view.destroy();
    }

    private void open() {
        // Also reached from Retry, so current is checked again before anything loads.
        if (!permitted(current)) {
            finish();
            return;
        }
        error.setVisibility(View.GONE);
        updateTitle(current);
        if (web == null) {
            WebView view;
            try {
                // If construction throws, web stays null and the error panel shows, so a later
                // Retry attempts a fresh WebView.
                web = view = new WebView(this);
            } catch (RuntimeException cause) {
                showError();
                return;
            }

            // Settings and clients are attached before the first load so they apply to it.
            configure(view);
            ((FrameLayout) findViewById(R.id.container)).addView(
                    web,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        web.loadUrl(current);
    }

    private boolean permitted(String value) {
        // Needs an exact kind match; for example a SITE URL is refused in reader mode and a READER
        // URL is refused in site mode.
        return Links.classify(value) == (reader ? Links.Kind.READER : Links.Kind.SITE);
    }

    private void showError() {
        error.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

    private void updateTitle(String value) {
        TextView title = findViewById(R.id.title);
        if (reader) {
            // Reader mode titles the page with the URL's host.
            title.setText(Uri.parse(value).getHost());
            return;
        }

        // In site mode the title depends only on whether the URL contains the store page path.
        title.setText(value.contains("/static/taobao-store.html")
                ? R.string.store
                : R.string.site_title);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Activity results go to Documents, which only exists in site mode.
        if (documents != null) documents.result(request, result, data);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        current = getIntent().getDataString();
        if (!permitted(current)) {
            finish();
            return;
        }

        setContentView(R.layout.page);
        // On API 30 and above the window draws edge to edge, and the root is padded by the system
        // bar, cutout and keyboard insets; returning CONSUMED stops child views from applying them
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            findViewById(R.id.root).setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the back dispatcher runs the same back() as onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        progress = findViewById(R.id.load);
        error = findViewById(R.id.panel);
        findViewById(R.id.retry).setOnClickListener(v -> open());
        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.back).setOnClickListener(v -> back());
        if (!reader) documents = new Documents(this);
        open();
    }

    @Override
    protected void onDestroy() {
        // Documents is closed before the WebView is torn down.
        if (documents != null) documents.close();
        dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    private final class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String value, Bitmap icon) {
            // A page that starts outside the permitted kind, such as after a redirect, is stopped
            // and the error panel shown; otherwise current follows it.
            if (web != view) return;
            if (!permitted(value)) {
                view.stopLoading();
                showError();
                return;
            }
            current = value;
            updateTitle(value);
            error.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError cause) {
            // Only main-frame failures show the panel; failed subresources are ignored.
            if (web == view && request.isForMainFrame()) showError();
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceResponse response) {
            if (web == view && request.isForMainFrame()) showError();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the crash as handled; with web cleared, Retry builds a fresh
            // WebView through open.
            if (web == view) {
                dispose();
                showError();
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            // A main-frame request that is not permitted, or is not GET in site mode, gets an
            // empty text response instead of a network fetch; returning null lets every other
            // request load normally.
            if (request.isForMainFrame() && (!permitted(request.getUrl().toString()) ||
                    (!reader && !"GET".equals(request.getMethod())))) {
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so subframe navigations and those from a
            // stale view never load.
            if (view != web || !request.isForMainFrame()) return true;
            String value = request.getUrl().toString();
            if (permitted(value)) return false;
            // Reader mode and non-GET requests never hand links to other activities.
            if (reader || !"GET".equals(request.getMethod())) {
                blocked();
                return true;
            }

            switch (Links.classify(value)) {
                case TAOBAO:
                    // Launching another app requires a user gesture, so script-driven navigation
                    // cannot trigger it.
                    if (!request.hasGesture()) {
                        blocked();
                        return true;
                    }
                    // Tries the external app by package; if it is missing or refuses, a fixed URL
                    // opens in ReaderActivity instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                                .setPackage("com.taobao.taobao"));
                        return true;
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        startActivity(new Intent(PageActivity.this, ReaderActivity.class)
                                .setData(Uri.parse("https://shop.example/")));
                        return true;
                    }
                case READER:
                    if (!request.hasGesture()) {
                        blocked();
                        return true;
                    }
                    startActivity(new Intent(PageActivity.this, ReaderActivity.class)
                            .setData(request.getUrl()));
                    return true;
                case ATTACHMENT:
                    // Same publicDownload check as the download listener.
                    if (!Links.publicDownload(Links.download(value))) {
                        blocked();
                        return true;
                    }
                    documents.download(value);
                    return true;
                case WORKSPACE:
                    // A WORKSPACE link closes this activity.
                    finish();
                    return true;
                default:
                    blocked();
                    return true;
            }
        }
    }
}
