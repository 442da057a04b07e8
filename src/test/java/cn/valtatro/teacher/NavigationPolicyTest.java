/*
 * Checks how NavigationPolicy sorts URLs: only https URLs on the start origin are internal, any
 * https URL with a host is external, and everything else is neither.
 */
package cn.valtatro.teacher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
    @Test
    public void internalIsTheStartOriginAndExternalAnyHttpsHost() {
        assertTrue(NavigationPolicy.isInternal(BuildConfig.START_URL));
        // Host matching ignores case, and an explicit :443 counts as the same origin as the
        // default https port.
        assertTrue(NavigationPolicy.isInternal("https://TEACHER-APP.example:443/x"));
        assertTrue(NavigationPolicy.isExternal(BuildConfig.START_URL));
        assertTrue(NavigationPolicy.isExternal("https://other.test/file.csv"));
        // A different port, the host used as a subdomain of another domain, and the host used as
        // userinfo before another host all fail the internal check but still pass as external.
        for (String url : new String[] {"https://teacher-app.example:8443/",
                "https://teacher-app.example.other.test/", "https://teacher-app.example@other.test/"}) {
            assertFalse(url, NavigationPolicy.isInternal(url));
            assertTrue(url, NavigationPolicy.isExternal(url));
        }
        // Null, unparseable text, any non-https scheme, and an https URL with an empty host are
        // rejected by both checks.
        for (String url : new String[] {null, "not a url", "http://teacher-app.example/",
                "blob:https://teacher-app.example/1", "data:,x", "javascript:alert(1)",
                "file:///sdcard/x", "intent://pay#Intent;scheme=alipays;end", "https:///x"}) {
            assertFalse(url, NavigationPolicy.isInternal(url));
            assertFalse(url, NavigationPolicy.isExternal(url));
        }
    }
}
