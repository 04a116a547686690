/*
 * Checks Cookie's matching of request URLs and its byte record. A helper builds a cookie named sid
 * with value 42 for a given host, path, secure flag and expiry. One test checks host suffix, path
 * prefix, scheme and expiry against a Url. The other writes the record with toBytes, reads its
 * leading long back, restores a fresh Cookie with readFrom and checks its fields and header text.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CookieTest {
    private static Cookie cookie(String host, String path, boolean secure, long expires) {
        Cookie c = new Cookie();
        c.host = host;
        c.path = path;
        c.name = "sid";
        c.value = "42";
        c.secure = secure;
        c.expires = expires;
        return c;
    }

    @Test
    public void matchesDomainPathSchemeAndExpiry() {
        // The -1 expiry stops none of the matches below, so host and path alone decide these four
        // checks.
        Cookie c = cookie("example.com", "/app", false, -1);
        assertTrue(c.matches(new Url("http://example.com/app/page")));
        assertTrue(c.matches(new Url("http://www.example.com/app")));
        // A host that only ends in the same letters, with no dot before them, must not match.
        assertFalse(c.matches(new Url("http://badexample.com/app")));
        assertFalse(c.matches(new Url("http://example.com/other")));

        Cookie secure = cookie("example.com", "/", true, -1);
        assertFalse(secure.matches(new Url("http://example.com/")));
        assertTrue(secure.matches(new Url("https://example.com/")));

        long now = System.currentTimeMillis();
        // An expiry one second in the past fails and one a minute ahead passes, so expiry is
        // compared with the current clock.
        assertFalse(cookie("example.com", "/", false, now - 1000).matches(new Url("http://example.com/")));
        assertTrue(cookie("example.com", "/", false, now + 60000).matches(new Url("http://example.com/")));
    }

    @Test
    public void recordRoundTripStartsWithExpiry() throws Exception {
        Cookie c = cookie("example.com", "/app", true, 1234567890123L);
        byte[] record = c.toBytes();
        // bytesToLong on the whole record returns the expiry, so the record begins with it.
        assertEquals(1234567890123L, Cookie.bytesToLong(record));

        Cookie back = new Cookie();
        back.readFrom(record);
        StringBuffer header = new StringBuffer();
        back.appendHeader(header);
        assertEquals("sid=42;", header.toString());
        assertEquals("example.com", back.host);
        assertEquals("/app", back.path);
        assertTrue(back.secure);

        // A three-byte record is too short to be a cookie and gives no match.
        assertFalse(Cookie.matchesBytes(new byte[] {1, 2, 3}, new Url("http://example.com/")));
    }
}
