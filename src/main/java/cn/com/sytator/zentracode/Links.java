/*
 * Sorts URLs the app is asked to open into kinds that decide how each is handled. It also derives
 * download links, payment hand-off links, file names and a session cookie from raw strings and
 * headers. classify is the central gate: it parses with java.net.URI, rejects user info, other
 * ports and backslashes, then routes by host and path, using download and checkoutOrder as
 * sub-checks. The shared precompiled patterns keep path rules identical across classify, download
 * and publicDownload. Everything is static and stateless; bad input yields BLOCK or null rather
 * than an exception, except in alipayCheckout.
 */
package cn.com.sytator.zentracode;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

final class Links {
    enum Kind { WORKSPACE, SITE, READER, ATTACHMENT, AUTH, ALIPAY, CHECKOUT, TAOBAO, BLOCK }
    static final String HOST = "portal.example", ORIGIN = "https://" + HOST, HOME = ORIGIN + "/chat";
    private static final String STORE_APP = "tbopen://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&h5Url=https%3A%2F%2Fshop.example%2F";
    /**
     * FILE and TEAM allow one id segment of letters, digits, underscore or hyphen, and are matched
     * against the raw path, so any percent-encoded id fails. SENSITIVE is run on lower-cased text
     * and only matches a name at the start or after &, #, ? or ;.
     */
    private static final Pattern FILE = Pattern.compile("/api/files/[A-Za-z0-9_-]+"), TEAM = Pattern.compile("/api/team-projects/[A-Za-z0-9_-]+/file/raw"),
        SENSITIVE = Pattern.compile("(^|[&#?;])(token|access_token|id_token|refresh_token|hub_session|hub_token|authorization)="), CONTROL = Pattern.compile("[\\x00-\\x1f\\x7f]"),
        PUBLIC_DOWNLOAD = Pattern.compile("/downloads/(Jcode-mac-arm64[.]dmg|Jcode-Setup-win-x64[.]exe|jcode-vscode[.]vsix|jcode-cli[.]tgz|sjtu_native_bridge[.]py)|/static/Zentra-Code-Android-[0-9]+[.][0-9]+[.][0-9]+[.]apk"),
        CONNECTOR = Pattern.compile("/api/bridge/download/(windows|macos)");

    private Links() {}
    /**
     * Only targets that classify rates CHECKOUT are wrapped, so the embedded URL has already
     * passed checkoutOrder. URLEncoder writes spaces as +, which is rewritten to %20.
     */
    static String alipayCheckout(String target) { if (classify(target) != Kind.CHECKOUT) throw new IllegalArgumentException("Unsupported checkout"); try { return "alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(target, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException error) { throw new AssertionError(error); } }
    /**
     * Every field is read through query, which returns null for a repeated name, so a second copy
     * of a parameter fails the check.
     */
    static String checkoutOrder(String input) { if (input == null || !input.startsWith("https://openapi.alipay.com/gateway.do?")) return null; try { URI uri = URI.create(input); String sign = query(uri, "sign"), biz = query(uri, "biz_content"), back = query(uri, "return_url");
        if (uri.getRawFragment() != null || !"alipay.trade.wap.pay".equals(query(uri, "method")) || !"YOUR_ALIPAY_APP_ID".equals(query(uri, "app_id")) || !"RSA2".equals(query(uri, "sign_type")) || sign == null || !sign.matches("[A-Za-z0-9+/]+=*") || !(ORIGIN + "/api/payments/alipay/notify").equals(query(uri, "notify_url")) || back == null || !back.startsWith(HOME + "?pay_order=") || biz == null) return null; String order = back.substring((HOME + "?pay_order=").length());
        // The order id is whatever follows "?pay_order=" in return_url: "ZC", 14 digits and 8
        // upper-case hex digits, 24 characters in all. It must also appear verbatim as
        // out_trade_no inside biz_content, checked by substring, not by JSON parsing.
        if (!order.matches("ZC[0-9]{14}[0-9A-F]{8}") || !biz.contains("\"out_trade_no\":\"" + order + "\"") || !biz.contains("\"product_code\":\"QUICK_WAP_WAY\"")) return null; return order; }
        catch (IllegalArgumentException ignored) { return null; } }
    // Returns the decoded value of a query parameter, or null if it is missing or repeated.
    private static String query(URI uri, String name) { if (uri.getRawQuery() == null) return null; String result = null; for (String part : uri.getRawQuery().split("&")) { int split = part.indexOf('=');
        // split > 0 skips parts with no '=' or an empty name. For "a=1&a=2", looking up "a"
        // returns null.
        if (split > 0 && name.equals(decode(part.substring(0, split)))) { if (result != null) return null; result = decode(part.substring(split + 1)); } } return result; }
    private static String decode(String text) { try { return URLDecoder.decode(text, "UTF-8"); } catch (UnsupportedEncodingException error) { throw new AssertionError(error); } }
    /**
     * The length cap and backslash test run before parsing; URI.create throws
     * IllegalArgumentException on malformed text, which becomes BLOCK.
     */
    static Kind classify(String input) { if (input == null || input.length() > 32768 || input.indexOf('\\') >= 0) return Kind.BLOCK; try {
        URI uri = URI.create(input); String host = uri.getHost(), path = uri.getRawPath();
        // getPort is -1 when no port is written, so only an absent port or an explicit 443 passes.
        if (host == null || path == null || uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return Kind.BLOCK;
        // The store link is matched by exact string before any scheme test. An alipays link must
        // carry exactly appId then one url parameter, whose decoded value is a qr.alipay.com code
        // path.
        if (STORE_APP.equals(input)) return Kind.TAOBAO; if ("alipays".equals(uri.getScheme()))
            return "platformapi".equals(uri.getRawAuthority()) && "/startapp".equals(path) && uri.getRawFragment() == null && uri.getRawQuery() != null && uri.getRawQuery().matches("appId=20000067&url=[^&]+") && (query(uri, "url") != null && query(uri, "url").matches("https://qr\\.alipay\\.com/[A-Za-z0-9_-]+")) ? Kind.ALIPAY : Kind.BLOCK;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return Kind.BLOCK; boolean own = HOST.equalsIgnoreCase(host);
        // Own-host file and team-file paths skip unsafe and fall through to download. Every other
        // URL is screened first.
        if (!own || !FILE.matcher(path).matches() && !TEAM.matcher(path).matches()) { if (unsafe(input)) return Kind.BLOCK;
            if (own) { String query = uri.getRawQuery(); if (("/chat".equals(path) || "/app".equals(path)) && query == null) return Kind.WORKSPACE;
                // SITE covers the root path, empty or "/", with no query or exactly "noswarm",
                // plus the store page with no query.
                if (("/".equals(path) || path.isEmpty()) && (query == null || "noswarm".equals(query)) || "/static/taobao-store.html".equals(path) && query == null) return Kind.SITE;
                if ("/api/auth/github/start".equals(path) && query != null && query.matches("cli_request=[a-zA-Z0-9_-]+") && uri.getRawFragment() == null) return Kind.AUTH;
                // Any other own-host path is ATTACHMENT only when download returns a link, which
                // here means a public download or connector path.
                return download(input) != null ? Kind.ATTACHMENT : Kind.BLOCK; }
            if ("openapi.alipay.com".equalsIgnoreCase(host) && "/gateway.do".equals(path)) return checkoutOrder(input) != null ? Kind.CHECKOUT : Kind.BLOCK;
            return "accounts.google.com".equalsIgnoreCase(host) || "auth.openai.com".equalsIgnoreCase(host) || "github.com".equalsIgnoreCase(host) && path.startsWith("/login/") || "www.google.com".equalsIgnoreCase(host) && path.startsWith("/device") ? Kind.AUTH : Kind.READER; }
        return download(input) != null ? Kind.ATTACHMENT : Kind.BLOCK; } catch (IllegalArgumentException ignored) { return Kind.BLOCK; } }
    // Looks for control characters or credential parameters, percent-decoding up to three times.
    private static boolean unsafe(String input) {
        // Example: "?%2574oken=x" fails the check, decodes to "?%74oken=x", fails again, then
        // decodes to "?token=x" and matches on the third check. If text still contains '%' after
        // the fourth check, it counts as unsafe. A malformed escape makes decode throw, which
        // classify turns into BLOCK.
        String current = input; for (int index = 0; index <= 3; index++) { if (CONTROL.matcher(current).find() || SENSITIVE.matcher(current.toLowerCase(Locale.ROOT)).find()) return true;
            if (current.indexOf('%') < 0) return false; if (index == 3) return true; current = decode(current); }
        return true; }
    static String download(String input) { if (input == null) return null; try { URI uri = URI.create(input); String path = uri.getRawPath(), query = uri.getRawQuery();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost()) || uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return null;
        // Returns ORIGIN plus the raw path, so an explicit :443 is dropped from the result.
        if (query == null && uri.getRawFragment() == null && (PUBLIC_DOWNLOAD.matcher(path).matches() || CONNECTOR.matcher(path).matches())) return ORIGIN + path;
        // The incoming query and fragment are discarded and replaced by download=1.
        if (FILE.matcher(path).matches()) return ORIGIN + path + "?download=1";
        if (!TEAM.matcher(path).matches()) return null; String name = query(uri, "path");
        if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("\\") || CONTROL.matcher(name).find()) return null;
        // split with -1 keeps trailing empty parts, so "a/" is rejected just like "a//b" or
        // "../x". The accepted name is re-encoded into the result.
        for (String part : name.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) return null; return ORIGIN + path + "?download=1&path=" + URLEncoder.encode(name, "UTF-8"); }
        catch (IllegalArgumentException | UnsupportedEncodingException ignored) { return null; } }
    /**
     * Compares strings without parsing, which fits the exact ORIGIN-plus-path form that download
     * returns for public files.
     */
    static boolean publicDownload(String url) { return url != null && url.startsWith(ORIGIN + "/") && PUBLIC_DOWNLOAD.matcher(url.substring(ORIGIN.length())).matches(); }
    static boolean isApk(String url) { return publicDownload(url) && url.endsWith(".apk"); }
    // Picks a safe file name from a Content-Disposition header, preferring the filename* form.
    static String filename(String header) { if (header == null) return "Zentra-file"; String fallback = "Zentra-file"; for (String field : header.split(";")) {
        field = field.trim(); try { String value;
        // '+' is escaped to %2B before decoding so URLDecoder keeps it literal instead of turning
        // it into a space. A malformed escape throws and the field is skipped.
        if (field.regionMatches(true, 0, "filename*=UTF-8''", 0, 17)) value = decode(field.substring(17).replace("+", "%2B"));
        else if (field.regionMatches(true, 0, "filename=", 0, 9)) value = field.substring(9).replace("\"", "");
        else continue; String safe = CONTROL.matcher(value).replaceAll("").replaceAll("[\\\\/:*?\"<>|\\u202a-\\u202e\\u2066-\\u2069]", "_").trim();
        // A name over 230 UTF-8 bytes becomes its first 45 code points plus its extension, when
        // the extension is under 14 characters. Cutting by code points never splits a surrogate
        // pair.
        if (safe.isEmpty() || safe.startsWith(".")) continue; if (safe.getBytes(StandardCharsets.UTF_8).length > 230) { int split = safe.lastIndexOf('.');
            String suffix = split <= 0 || safe.length() - split >= 14 ? "" : safe.substring(split); int count = safe.offsetByCodePoints(0, 45); safe = safe.substring(0, count) + suffix; }
        // A lower-case filename*= field returns at once. Otherwise the last acceptable filename=
        // value wins.
        fallback = safe; if (field.startsWith("filename*=")) return safe; } catch (IllegalArgumentException ignored) {} } return fallback; }
    /**
     * Returns the first hub_session pair whose value uses only the allowed characters, or null.
     */
    static String sessionCookie(String header) { if (header != null) for (String item : header.split(";")) { item = item.trim(); if (item.matches("hub_session=[a-zA-Z0-9._~=-]+")) return item; } return null; }
}
