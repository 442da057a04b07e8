package cn.valtatro.teacher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Internal URLs are https pages on the start page's origin: only they get the bridge, the file
 * chooser, camera and microphone, the session cookie, and stay in the WebView. External URLs are
 * any https URL with a host, internal ones included. Null or unparseable URLs are neither.
 */
final class NavigationPolicy {
    static final String ORIGIN = origin(parse(BuildConfig.START_URL));

    private NavigationPolicy() {}

    static boolean isInternal(String url) {
        URI uri = parse(url);
        return isHttps(uri) && ORIGIN.equals(origin(uri));
    }

    static boolean isExternal(String url) {
        return isHttps(parse(url));
    }

    private static boolean isHttps(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    private static URI parse(String url) {
        try {
            return url == null ? null : new URI(url);
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private static String origin(URI uri) {
        int port = uri.getPort() == 443 ? -1 : uri.getPort();
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + (port == -1 ? "" : ":" + port);
    }
}
