/*
 * Checks the URL rules in Links as plain JUnit with no Android runtime. classify sorts a URL into
 * a Kind, and download turns accepted portal download URLs into one canonical form or null.
 * filename builds a save name from a header value, sessionCookie picks the hub_session pair from a
 * cookie string, and checkoutOrder and alipayCheckout accept only the shape of the shared CHECKOUT
 * URL. Each test sets accepted inputs next to near-misses, so loosening a rule fails on a specific
 * rejected string.
 */
package cn.com.sytator.zentracode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.sytator.zentracode.Links.Kind;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LinksTest {
    /**
     * Uses the same checkout URL as MainActivityTest, so both tests agree on its shape.
     */
    private static final String CHECKOUT = MainActivityTest.CHECKOUT;

    @Test
    public void classifyRoutesByHostAndPath() {
        // HOME and /app are both WORKSPACE. The bare origin, the noswarm query and static pages
        // are SITE. The auth start path and outside sign-in hosts are AUTH. Portal file and public
        // download paths are ATTACHMENT, even with a query.
        assertEquals(Kind.WORKSPACE, Links.classify(Links.HOME));
        assertEquals(Kind.WORKSPACE, Links.classify(Links.ORIGIN + "/app"));
        assertEquals(Kind.SITE, Links.classify(Links.ORIGIN));
        assertEquals(Kind.SITE, Links.classify(Links.ORIGIN + "/?noswarm"));
        assertEquals(Kind.SITE, Links.classify(Links.ORIGIN + "/static/taobao-store.html"));
        assertEquals(Kind.AUTH, Links.classify(Links.ORIGIN + "/api/auth/github/start?cli_request=ab_1"));
        assertEquals(Kind.AUTH, Links.classify("https://accounts.google.com/o/oauth2/auth"));
        assertEquals(Kind.AUTH, Links.classify("https://www.google.com/device"));
        assertEquals(Kind.READER, Links.classify("https://github.com/explore"));
        assertEquals(Kind.ATTACHMENT, Links.classify(Links.ORIGIN + "/api/files/f_1?token=x"));
        assertEquals(Kind.ATTACHMENT, Links.classify(Links.ORIGIN + "/downloads/jcode-cli.tgz"));
        assertEquals(Kind.CHECKOUT, Links.classify(CHECKOUT));
        assertEquals(Kind.ALIPAY, Links.classify("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fqr.alipay.com%2Fab"));
        assertEquals(Kind.TAOBAO, Links.classify(PageActivityTest.TAOBAO));
    }

    @Test
    public void classifyRefusesUnsafeOrUnknownLinks() {
        // Every entry must give BLOCK. The list covers null, plain http, user info, a non-default
        // port, a backslash, a token-like query name even behind nested percent-encoding, an
        // encoded newline, deep %25 nesting, a bad escape and text that is not a URL. It also
        // covers a query on HOME, an unknown query or path on the portal, and a gateway call other
        // than a checkout. Further entries are a payment link whose inner url points elsewhere or
        // repeats, and a path over 32768 characters. Each assertion message is the URL itself.
        for (String url : new String[] {null, "http://docs.example/", "https://user@docs.example/", "https://docs.example:8443/",
                "https://docs.example/a\\b", "https://docs.example/?access_token=x", "https://docs.example/?%2574oken=x",
                "https://docs.example/%0a", "https://docs.example/%25252525", "https://docs.example/%zz", "not a url",
                Links.HOME + "?x=1", Links.ORIGIN + "/?other", Links.ORIGIN + "/admin",
                "https://openapi.alipay.com/gateway.do?method=x", "alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fevil.example%2F",
                "alipays://platformapi/startapp?appId=20000067&url=a&url=b", "https://docs.example/" + "a".repeat(32768)})
            assertEquals(url, Kind.BLOCK, Links.classify(url));
    }

    @Test
    public void downloadNormalisesAcceptedForms() {
        // An explicit :443 is dropped. File URLs lose their query and fragment and gain
        // download=1. Raw project files get download=1 first, with the path re-encoded so that /
        // becomes %2F and a space becomes +.
        assertEquals(Links.ORIGIN + "/downloads/jcode-cli.tgz", Links.download("https://portal.example:443/downloads/jcode-cli.tgz"));
        assertEquals(Links.ORIGIN + "/api/bridge/download/macos", Links.download(Links.ORIGIN + "/api/bridge/download/macos"));
        assertEquals(Links.ORIGIN + "/api/files/f_1?download=1", Links.download(Links.ORIGIN + "/api/files/f_1?inline=1#top"));
        assertEquals(Links.ORIGIN + "/api/team-projects/p1/file/raw?download=1&path=src%2Fa+b.txt",
                Links.download(Links.ORIGIN + "/api/team-projects/p1/file/raw?path=src/a%20b.txt"));
        // Each entry gives null: null, a query on the public file, an unlisted public file, plain
        // http, another host, an escaped path segment, and a raw-file path that climbs with ..,
        // ends in a slash, starts at the root or is missing.
        for (String url : new String[] {null, Links.ORIGIN + "/downloads/jcode-cli.tgz?v=1", Links.ORIGIN + "/downloads/other.zip",
                "http://portal.example/api/files/f_1", "https://other.example/api/files/f_1", Links.ORIGIN + "/api/files/f%31",
                Links.ORIGIN + "/api/team-projects/p1/file/raw?path=../x", Links.ORIGIN + "/api/team-projects/p1/file/raw?path=a/",
                Links.ORIGIN + "/api/team-projects/p1/file/raw?path=/etc", Links.ORIGIN + "/api/team-projects/p1/file/raw"})
            assertNull(url, Links.download(url));
        // The public /downloads file counts as a public download but not as an APK; the .apk under
        // /static counts as an APK; a portal attachment is not public.
        assertTrue(Links.publicDownload(Links.ORIGIN + "/downloads/jcode-cli.tgz"));
        assertFalse(Links.isApk(Links.ORIGIN + "/downloads/jcode-cli.tgz"));
        assertTrue(Links.isApk(Links.ORIGIN + "/static/Zentra-Code-Android-1.0.2.apk"));
        assertFalse(Links.publicDownload(Links.ORIGIN + "/api/files/f_1?download=1"));
    }

    @Test
    public void filenameTakesASafeNameFromTheHeader() {
        // Null falls back to the default name, as does a name starting with a dot. / and ? become
        // _. A valid filename* value wins over filename and keeps its + literally. When filename*
        // will not decode, the last plain filename wins. A 204-character name is cut to 45 copies
        // of é and keeps its .pdf extension.
        assertEquals("Zentra-file", Links.filename(null));
        assertEquals("Zentra-file", Links.filename("attachment; filename=\".profile\""));
        assertEquals("a_b_.txt", Links.filename("attachment; filename=\"a/b?.txt\""));
        assertEquals("na\u00efve+plan.txt", Links.filename("attachment; filename=\"plain.txt\"; filename*=UTF-8''na%C3%AFve+plan.txt"));
        assertEquals("second.txt", Links.filename("attachment; filename=first.txt; filename=second.txt; filename*=UTF-8''%zz"));
        String longName = "\u00e9".repeat(200);
        assertEquals("\u00e9".repeat(45) + ".pdf", Links.filename("attachment; filename=" + longName + ".pdf"));
    }

    @Test
    public void sessionCookieFindsAValidHubSession() {
        // Returns the whole name=value pair, and the value may hold ., ~ and =. A space in the
        // value gives null even though a valid cookie follows, and a null header gives null.
        assertEquals("hub_session=a.b~c=", Links.sessionCookie("theme=dark; hub_session=a.b~c="));
        assertNull(Links.sessionCookie("hub_session=a b; other=1"));
        assertNull(Links.sessionCookie(null));
    }

    @Test
    public void checkoutOrderAndAlipayCheckoutAcceptOnlyAMatchingOrder() {
        // The order is read from out_trade_no inside biz_content. A fragment or an extra sign_type
        // gives null, as does another app id. The third replace adds a 1 only to the order in
        // biz_content, so it no longer matches the return_url order and is refused. A lowercase
        // order is refused even though both copies match.
        assertEquals("ZC20261218093000ABCDEF12", Links.checkoutOrder(CHECKOUT));
        assertNull(Links.checkoutOrder(CHECKOUT + "#frag"));
        assertNull(Links.checkoutOrder(CHECKOUT + "&sign_type=RSA2"));
        assertNull(Links.checkoutOrder(CHECKOUT.replace("YOUR_ALIPAY_APP_ID", "other")));
        assertNull(Links.checkoutOrder(CHECKOUT.replace("%22%2C", "1%22%2C")));
        assertNull(Links.checkoutOrder(CHECKOUT.replace("ABCDEF12", "abcdef12")));
        // The checkout URL, form-encoded, becomes the url parameter of the payment-app link. Any
        // other URL throws instead of giving a link.
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(CHECKOUT, StandardCharsets.UTF_8),
                Links.alipayCheckout(CHECKOUT));
        assertThrows(IllegalArgumentException.class, () -> Links.alipayCheckout(Links.HOME));
    }
}
