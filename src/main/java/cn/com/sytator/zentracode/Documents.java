/*
 * Connects a WebView's file chooser and its downloads to the system document picker and document
 * creator. For uploads, open keeps the WebView callback and launches a picker, and result answers
 * that callback exactly once with the chosen content URIs. For downloads, download checks the link
 * and the session cookie, fetch streams the response into a cache file on the single io thread,
 * chooseDestination asks where to save it, and result copies the file there and deletes it. The
 * fields are changed on the UI thread, and the io thread hands results back through runOnUiThread.
 * The activity must pass its activity results to result and call close at the end.
 */
package cn.com.sytator.zentracode;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class Documents {
  /**
   * Request codes that let result tell a picker answer from a save-destination answer.
   */
  private static final int OPEN = 10, SAVE = 11;
  private final Activity activity;
  private final View progress;
  private final File cache;
  /**
   * One thread, so cleanup, downloads and saves run one at a time in the order they were
   * submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Non-null while a picker is open; it must be answered exactly once, by result or cancelOpen.
   */
  private ValueCallback<Uri[]> selection;
  /**
   * Downloaded cache file waiting for a save destination; every path that clears it also deletes
   * the file.
   */
  private File pending;
  private boolean multiple;
  private boolean busy, closed;

  Documents(Activity activity) {
    this.activity = activity;
    progress = activity.findViewById(R.id.transfer);
    cache = new File(activity.getCacheDir(), "attachment-transfer");
    // Remove leftover transfer files older than an hour.
    io.execute(() -> {
      // listFiles returns null when the directory does not exist yet.
      File[] files = cache.listFiles();
      if (files != null)
        for (File f : files)
          if (f.lastModified() < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS) f.delete();
    });
  }

  void cancelOpen() {
    // The field is cleared before the callback, so a new open made from inside the callback is not
    // refused. Null tells the WebView the choice was cancelled.
    ValueCallback<Uri[]> old = selection;
    selection = null;
    if (old != null) old.onReceiveValue(null);
  }

  void close() {
    closed = true;
    cancelOpen();
    if (pending != null) pending.delete();
    io.shutdown();
  }

  void download(String url) {
    if (closed) return;
    String safe = Links.download(url);
    // A null from Links.download means the link was rejected.
    if (safe == null) { toast(R.string.blocked); return; }
    if (busy) { toast(R.string.busy); return; }
    boolean publicUrl = Links.publicDownload(safe);
    // Only non-public links need the session cookie, and they are refused without one.
    String cookie = publicUrl ? null : Links.sessionCookie(
        CookieManager.getInstance().getCookie(Links.HOME));
    if (!publicUrl && cookie == null) { toast(R.string.unauthorized); return; }
    // busy is set here on the UI thread and cleared only by finish.
    busy = true;
    progress.setVisibility(View.VISIBLE);
    toast(R.string.preparing);
    io.execute(() -> fetch(safe, cookie));
  }

  boolean open(ValueCallback<Uri[]> result, WebChromeClient.FileChooserParams params) {
    // A second chooser, or a mode other than open, is answered with null right away. It still
    // returns true because the callback has already been handled.
    if (closed || selection != null
        || (params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
            && params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) {
      result.onReceiveValue(null);
      return true;
    }
    selection = result;
    multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    try { activity.startActivityForResult(intent, OPEN); }
    catch (RuntimeException e) { cancelOpen(); toast(R.string.file_unavailable); }
    return true;
  }

  void result(int request, int result, Intent data) {
    if (closed) return;
    // Any non-OK result is treated as no data, so both branches below see a cancellation.
    if (result != Activity.RESULT_OK) data = null;
    if (request == OPEN && selection != null) {
      List<Uri> chosen = new ArrayList<Uri>();
      if (data != null) {
        ClipData clip = data.getClipData();
        // ClipData is read only in multiple mode, and repeated URIs are dropped; A, A, B gives [A,
        // B].
        if (multiple && clip != null) {
          for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (usable(uri) && !chosen.contains(uri)) chosen.add(uri);
          }
        } else if (usable(data.getData())) {
          chosen.add(data.getData());
        }
      }
      ValueCallback<Uri[]> target = selection;
      selection = null;
      // An empty selection is reported as null, which means cancelled.
      target.onReceiveValue(chosen.isEmpty() ? null : chosen.toArray(new Uri[0]));
    }
    if (request == SAVE && pending != null) {
      // pending is cleared first, so a repeated result cannot reuse the same file.
      File source = pending; pending = null;
      Uri target = data == null ? null : data.getData();
      // finish(0) clears busy without showing a toast.
      if (!usable(target)) { source.delete(); finish(0); return; }
      progress.setVisibility(View.VISIBLE);
      toast(R.string.saving);
      io.execute(() -> {
        int message;
        try (InputStream in = new FileInputStream(source);
             OutputStream out = activity.getContentResolver().openOutputStream(target, "w")) {
          // openOutputStream can return null, which is counted as a failed save.
          if (out == null) throw new IOException();
          copy(in, out);
          message = R.string.saved;
        } catch (IOException | RuntimeException e) {
          message = R.string.save_failed;
        } finally {
          source.delete();
        }
        int finalMessage = message;
        activity.runOnUiThread(() -> finish(finalMessage));
      });
    }
  }

  private void fetch(String source, String cookie) {
    File temporary = null;
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL(source).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(45000);
      // Redirects are not followed, so any 3xx status fails at the HTTP_OK check.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      // Identity encoding keeps Content-Length equal to the bytes written, which the length check
      // after the copy relies on.
      connection.setRequestProperty("Accept-Encoding", "identity");
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
        activity.runOnUiThread(() -> finish(R.string.unauthorized));
        return;
      }
      String disposition = connection.getHeaderField("Content-Disposition");
      if (code != HttpURLConnection.HTTP_OK) throw new IOException();
      String type = connection.getContentType();
      String name;
      // APK links must carry the APK content type and are named from the last path segment, so
      // ".../app.apk" becomes "app.apk". Other links need an attachment disposition.
      if (Links.isApk(source)) {
        if (!"application/vnd.android.package-archive".equals(type)) throw new IOException();
        name = source.substring(source.lastIndexOf('/') + 1);
      } else {
        if (disposition == null || !disposition.startsWith("attachment")) throw new IOException();
        name = Links.filename(disposition);
      }
      // The whole string must match, so "text/plain; charset=utf-8" falls back to
      // application/octet-stream.
      if (type == null || !type.matches("[\\w.+-]+/[\\w.+-]+")) type = "application/octet-stream";
      // mkdirs returns false when the directory already exists, hence the isDirectory check.
      if (!cache.mkdirs() && !cache.isDirectory()) throw new IOException();
      // This is -1 when the length is unknown, which passes the space check and skips the length
      // check.
      long declared = connection.getContentLengthLong();
      if (declared > cache.getUsableSpace()) throw new IOException();
      temporary = File.createTempFile("receive-", ".tmp", cache);
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(temporary)) {
        copy(input, output);
      }
      if (declared >= 0 && declared != temporary.length()) throw new IOException();
      File file = temporary; String contentType = type;
      activity.runOnUiThread(() -> chooseDestination(file, name, contentType));
      // Ownership of the file passes to chooseDestination, so the finally block must not delete
      // it.
      temporary = null;
    } catch (IOException | RuntimeException e) {
      activity.runOnUiThread(() -> finish(R.string.save_failed));
    } finally {
      if (temporary != null) temporary.delete();
      if (connection != null) connection.disconnect();
    }
  }

  private static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[65536];
    for (int size; (size = input.read(buffer)) != -1;) {
      // The interrupt flag is checked between 64 KiB chunks. InterruptedIOException is an
      // IOException, so callers handle it as a failed transfer.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      output.write(buffer, 0, size);
    }
  }

  private void chooseDestination(File file, String name, String type) {
    // Once closed or finishing, no one can save the file, so it is dropped.
    if (closed || activity.isFinishing()) { file.delete(); return; }
    pending = file;
    progress.setVisibility(View.GONE);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(type).putExtra(Intent.EXTRA_TITLE, name);
    try { activity.startActivityForResult(intent, SAVE); }
    catch (RuntimeException e) {
      pending.delete(); pending = null;
      finish(R.string.file_unavailable);
    }
  }

  /**
   * busy is always cleared, and the UI is touched only while not closed. A message of 0 means no
   * toast.
   */
  private void finish(int message) {
    busy = false;
    if (!closed) {
      progress.setVisibility(View.GONE);
      if (message != 0) toast(message);
    }
  }

  private void toast(int message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  private boolean usable(Uri uri) {
    // Accepts only content URIs whose authority does not start with this app's package name, so
    // the app's own providers are refused.
    return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        && uri.getAuthority() != null && !uri.getAuthority().startsWith(activity.getPackageName());
  }
}
