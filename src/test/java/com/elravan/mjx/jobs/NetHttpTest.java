package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.NetKit.block;
import static com.elravan.mjx.jobs.NetKit.l;
import static com.elravan.mjx.jobs.NetKit.logHas;
import static com.elravan.mjx.jobs.NetKit.open;
import static com.elravan.mjx.jobs.NetKit.print;
import static com.elravan.mjx.jobs.NetKit.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.layout.Cookie;
import com.elravan.mjx.Harness;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 26-30: one moblet at app/main.mjx makes every request in turn; each test reads its part. */
public class NetHttpTest {
    private static Harness h;

    /**
     * Each request prints its results on one line headed by a label that the tests search for. The
     * handlers after the first 'end' are reached only as callbacks, and gerr, stored as onError,
     * catches errors that no request handler takes.
     */
    private static final String LISTING = "func gerr|store 'onError'|"
        // 26 sync, with a query parameter; then joined headers and the JAD's From/Referer/UA at /echo
        + open("r", "GET", "data.txt") + "load 'r'|str 'q'|str '1'|call 'setRequestParameter' 2|" + send("r")
        + print("sync", "load 'r'|get 'status'", "load 'r'|get 'statusText'", "load 'r'|get 'responseText'",
            "load 'r'|str 'X-Test'|call 'getResponseHeader' 1", "load 'r'|get 'readyState'")
        + "load 'r'|str 'GET'|str 'target.txt'|call 'open' 2|" + send("r")
        + "new 'HttpRequest' 0|store 'e'|load 'e'|str 'GET'|str '/echo'|false|str 'bob'|str 'pw'|call 'open' 5|"
        + "load 'e'|str 'X-Mine'|str 'v1'|call 'setRequestHeader' 2|"
        + "load 'e'|str 'X-Mine'|str 'v2'|call 'setRequestHeader' 2|load 'e'|str 'filter.mjx'|call 'applyFilter' 1|"
        + send("e")
        + print("echo1", "load 'e'|get 'responseText'")
        // 26 async POST form with every handler
        + "new 'HttpRequest' 0|store 'a'|load 'a'|func hopen|set 'onOpen'|load 'a'|func hsent|set 'onSent'|"
        + "load 'a'|func hrecv|set 'onReceiving'|load 'a'|func hload|set 'onLoaded'|"
        + "load 'a'|str 'POST'|str '/echo'|true|call 'open' 3|load 'a'|str 'k'|str 'v'|call 'setRequestParameter' 2|"
        + "load 'a'|str 'text/plain'|call 'overrideMimeType' 1|" + send("a") + "str 'send returned'|print|"
        + "new 'HttpRequest' 0|store 'ab'|load 'ab'|func abload|set 'onLoaded'|load 'ab'|str 'GET'|str 'data.txt'|true|"
        + "call 'open' 3|" + send("ab") + "load 'ab'|call 'abort' 0|" + print("aborted", "load 'ab'|get 'readyState'")
        // 30 gateway override answered by a plain file: every response header, the first one too
        + "new 'HttpRequest' 0|store 'g'|load 'g'|str 'gw.txt'|set 'gatewayUrl'|load 'g'|str 'GET'|str 'data.txt'|"
        + "call 'open' 2|" + send("g")
        + print("direct", "load 'g'|get 'responseText'") + "load 'g'|call 'getAllResponseHeaders' 0|print|"
        // 26 a gateway redirect
        + open("m", "GET", "moved.txt") + send("m")
        + print("redirect", "load 'm'|get 'status'", "load 'm'|get 'responseText'")
        + open("m2", "GET", "moved2.txt") + send("m2")
        + print("redirect2", "load 'm2'|get 'status'", "load 'm2'|get 'responseText'")
        // 28 cookies, then what goes back to 127.0.0.1 and to localhost
        + open("c", "GET", "c.txt") + send("c") + open("k", "GET", "/echo") + send("k")
        + print("cookies1", "load 'k'|get 'responseText'")
        + open("c2", "GET", "@LOCAL@/app/loc.txt") + send("c2") + open("k2", "GET", "@LOCAL@/echo") + send("k2")
        + print("cookies2", "load 'k2'|get 'responseText'")
        + open("c3", "GET", "/ec3.txt") + send("c3") + open("k3", "GET", "/echo") + send("k3")
        + print("cookies3", "load 'k3'|get 'responseText'")
        // 29 secure flag, https URL, plain
        + "new 'HttpRequest' 0|store 's'|load 's'|true|set 'secure'|load 's'|str 'GET'|str 's.txt'|call 'open' 2|"
        + send("s") + print("sec", "load 's'|get 'responseText'", "load 's'|call 'isSecure' 0")
        + "load 's'|get 'certificate'|store 'ct'|"
        + print("cert", "load 'ct'|get 'subject'", "str '/'", "load 'ct'|get 'issuer'", "str '/'",
            "load 'ct'|get 'sigAlgName'", "load 'ct'|get 'version'", "load 'ct'|get 'type'")
        + print("certdates", "load 'ct'|get 'notBefore'", "load 'ct'|get 'notAfter'",
            "load 'ct'|get 'serialNumber'")
        + open("hs", "GET", "@SECURE@/app/s.txt") + send("hs")
        + print("https", "load 'hs'|get 'responseText'", "load 'hs'|call 'isSecure' 0")
        + open("p", "GET", "s.txt") + send("p")
        + print("plain", "load 'p'|call 'isSecure' 0", "load 'p'|get 'certificate'")
        // 27 a 404 with and without a handler, then the mistake: setRequestHeader before open
        + "new 'HttpRequest' 0|store 'n'|load 'n'|func herr|set 'onError'|load 'n'|str 'GET'|str 'missing.txt'|"
        + "call 'open' 2|" + send("n") + open("n2", "GET", "missing2.txt") + send("n2")
        + "new 'HttpRequest' 0|store 'b'|load 'b'|str 'X'|str 'y'|call 'setRequestHeader' 2|str 'not reached'|print|"
        + "end|abload:|str 'abort failed'|print|end|hopen:|str 'h open'|print|end|hsent:|str 'h sent'|print|end|hrecv:|str 'h recv'|print|end|"
        + "hload:|" + print("h loaded", "load 'a'|get 'response'|get 'length'")
        + print("async", "load 'a'|get 'responseText'") + "end|"
        + "herr:|" + print("handler", "args|int 0|getidx|get 'label'") + "end|"
        + "gerr:|" + print("global", "args|int 0|getidx|get 'label'") + "end";

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.withListing("end\n");
        // @LOCAL@ is the same origin under the host name localhost, so cookies can be told apart
        // by host. @SECURE@ is the secure gateway's URL with "/gateway" cut off.
        String origin = h.standIn.originUrl();
        h.file("app/main.mjx", l(LISTING).replace("@LOCAL@", origin.replace("127.0.0.1", "localhost"))
                .replace("@SECURE@", h.standIn.secureGatewayUrl().replace("/gateway", "")))
            .file("app/data.txt", "hello data").file("app/data.txt.headers", "X-Test: yes\n")
            .file("app/gw.txt", "direct").file("app/gw.txt.headers", "X-One: 1\nX-Two: 2\n")
            .file("app/moved.txt", "x").file("app/moved.txt.headers", "Status: 301\nLocation: " + origin + "/app/target.txt\n")
            .file("app/moved2.txt", "x").file("app/moved2.txt.headers", "Status: 302\nLocation: " + origin + "/app/target.txt\n")
            .file("app/target.txt", "moved here").file("app/s.txt", "secret").file("app/c.txt", "c")
            .file("app/c.txt.headers", "Set-Cookie: sess=1; path=/ec\n"
                + "Set-Cookie: keep=2; expires=Fri, 01-Jan-2038 00:00:00 GMT; path=/ec\n"
                + "Set-Cookie: old=3; expires=Thu, 01-Jan-1970 00:00:00 GMT; path=/ec\n"
                + "Set-Cookie: po=4; path=/other\nSet-Cookie: dom=5; domain=localhost; path=/ec\n")
            .file("ec3.txt", "c").file("ec3.txt.headers", "Set-Cookie: sess=9; path=/ec\n"
                + "Set-Cookie: keep=8; expires=Fri, 01 Jan 2038 00:00:00 GMT; path=/ec\n")
            .file("app/loc.txt", "l").file("app/loc.txt.headers", "Set-Cookie: lh=7; domain=localhost; path=/ec\n")
            .start("app/main.mjx", true, "MJX-From: me@example.com", "MJX-Referer: http://ref.example/",
                "MJX-User-Agent: NetAgent/1");
    }

    @Test
    public void job26SyncRequestResolvesAgainstTheBase() {
        // After the blocking send, readyState is 4, and X-Test comes from data.txt.headers.
        h.waitFor("sync 200 OK hello data yes 4");
        // setRequestParameter on a GET appends the parameter to the query string.
        logHas(h, "GATEWAY GET " + h.standIn.originUrl() + "/app/data.txt?q=1 ");
        List<String> echo = block(h, "echo1");
        // The two setRequestHeader calls for the same name are joined with a comma into one
        // header.
        assertTrue(echo.toString(), echo.contains("x-mine: v1,v2"));
        // The user and password given to open become a Basic authorization header.
        assertTrue(echo.contains("authorization: Basic Ym9iOnB3"));
        // From, Referer and User-Agent are copied from the JAD values passed to start().
        assertTrue(echo.contains("from: me@example.com"));
        assertTrue(echo.contains("referer: http://ref.example/"));
        assertTrue(echo.contains("user-agent: NetAgent/1"));
        // the same request opened again without parameters
        logHas(h, "GATEWAY GET " + h.standIn.originUrl() + "/app/target.txt override");
    }

    @Test
    public void job26AsyncPostRunsEveryHandler() {
        // The echo reply is read from the block that starts with the async line carrying the
        // method.
        List<String> echo = block(h, "async method: POST");
        assertTrue(echo.toString(), echo.contains("body: k=v"));
        assertTrue(echo.contains("content-type: application/x-www-form-urlencoded"));
        logHas(h, "GATEWAY POST " + h.standIn.originUrl() + "/echo override=text/plain");
        // Callback order is onOpen, then onSent, and only then does send return. onReceiving also
        // runs, and it must come before onLoaded.
        int open = h.console.indexOf("h open"), sent = h.console.indexOf("h sent");
        int back = h.console.indexOf("send returned"), recv = h.console.indexOf("h recv");
        assertTrue(h.console.toString(), open >= 0 && open < sent && sent < back && recv >= 0);
        assertTrue(recv < h.console.indexOf(h.waitFor("h loaded")));
        // abort right after an async send leaves readyState at 2, and the abandoned request's
        // onLoaded never prints.
        h.waitFor("aborted 2");
        h.waitFor("setRequestHeader() may only be called");
        assertFalse(h.console.contains("abort failed"));
    }

    @Test
    public void job30GatewayOverrideAndAllResponseHeaders() {
        // The label and the body are both "direct", because gw.txt, set as the request's
        // gatewayUrl, answers it as a plain file.
        h.waitFor("direct direct");
        logHas(h, "ORIGIN POST /app/gw.txt -> 200");
        // read after run() closed the connection, from index 0 (the first header is a real one here)
        for (String header : new String[] {"x-one:1", "x-two:2", "content-type:text/plain", "content-length:6"}) {
            h.waitFor(header);
        }
        // The date value changes on every run, so only its prefix is checked.
        h.waitFor("date:");
    }

    @Test
    public void job30FilterReachesTheGateway() {
        // The filter name passed to applyFilter is resolved against the moblet's base app/ before
        // it is sent to the gateway.
        logHas(h, "GATEWAY GET " + h.standIn.originUrl() + "/echo override=null filter=" + h.standIn.originUrl()
            + "/app/filter.mjx");
    }

    @Test
    public void job26RedirectOpensANewConnection() {
        // The 301 is followed to target.txt, so the final status is 200.
        h.waitFor("redirect 200 moved here");
        logHas(h, "ORIGIN POST /app/target.txt -> 200");
        // A 302 is followed the same way.
        h.waitFor("redirect2 200 moved here");
    }

    @Test
    public void job28CookiesGoBackToTheirHostAndPath() throws Exception {
        // The expired cookie "old" and the "po" cookie for path /other are not sent to /echo.
        List<String> first = block(h, "cookies1");
        assertTrue(first.toString(), first.contains("cookie: keep=2;sess=1;dom=5;"));
        List<String> second = block(h, "cookies2");
        // On localhost, only the cookie set by loc.txt is sent.
        assertTrue(second.toString(), second.contains("cookie: lh=7;"));
        List<String> third = block(h, "cookies3");
        // ec3.txt replaced sess and keep with new values, while dom is kept.
        assertTrue(third.toString(), third.contains("cookie: keep=8;dom=5;sess=9;"));
        // Only a cookie with a future expiry is stored. The single record holds keep, updated to
        // the value from ec3.txt.
        RecordStore rs = RecordStore.openRecordStore("MOJAX_COOKIES", false);
        assertEquals(1, rs.getNumRecords());
        Cookie kept = new Cookie();
        kept.readFrom(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()));
        assertEquals("keep", kept.name);
        assertEquals("/ec", kept.path);
        assertEquals("8", kept.value);
        // expires is held in milliseconds and is compared in seconds with the expiry in ec3.txt's
        // Set-Cookie header.
        assertEquals(2145916800L, kept.expires / 1000);
    }

    @Test
    public void job29SecureRequestsAndCertificate() {
        h.waitFor("sec secret true");
        h.waitFor("cert CN=127.0.0.1, O=MJX stand-in / CN=127.0.0.1, O=MJX stand-in / SHA256withRSA 3 X.509");
        assertFalse(h.waitFor("certdates ").contains("Undefined"));
        h.waitFor("https secret true");
        // A plain request reports isSecure false and has no certificate.
        h.waitFor("plain false Undefined");
        // Both the secure flag and the https URL go out through the secure gateway.
        logHas(h, "GATEWAYS GET " + h.standIn.originUrl() + "/app/s.txt");
        logHas(h, "GATEWAYS GET " + h.standIn.secureGatewayUrl().replace("/gateway", "") + "/app/s.txt");
    }

    @Test
    public void job27NotFoundGoesToOnErrorOrMobletError() {
        // The 404 with its own onError reaches herr, and the one without reaches the moblet's
        // gerr.
        h.waitFor("handler Unhandled HttpRequest Error 404: Not Found");
        h.waitFor("global Unhandled HttpRequest Error 404: Not Found");
        // setRequestHeader before open raises an error that ends the listing before its next
        // print.
        h.waitFor("setRequestHeader() may only be called when HttpRequest is in an OPEN readyState");
        assertFalse(h.console.contains("not reached"));
    }
}
