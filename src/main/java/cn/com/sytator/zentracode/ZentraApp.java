/*
 * In the process named after the package plus ":reader", sets a WebView data directory suffix so
 * that process keeps its WebView data apart.
 */
package cn.com.sytator.zentracode;

import android.app.Application;
import android.webkit.WebView;

public final class ZentraApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!getProcessName().equals(getPackageName() + ":reader")) return;
        WebView.setDataDirectorySuffix("reader");
    }
}
