package cn.valtatro.teacher;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anySet;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.mockito.MockedStatic;

/** What the host gives the app beyond Robolectric, stood in for in test code only. */
final class TestHost {
    private TestHost() {}

    /**
     * Takes the first child of the content frame, which is the view the activity set as its root;
     * the cast fails if that root is not a ViewGroup.
     */
    static ViewGroup base(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Assumes the WebView is the root layout's first child.
     */
    static WebView webView(Activity activity) {
        return (WebView) base(activity).getChildAt(0);
    }

    /** Runs the main looper until the app's worker threads have handed back their results. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of about 10 ms sleep each, stopping early as soon as done
        // reports true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check, so a result handed back during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Answers the last permission request as the framework does, through dispatchActivityResult. */
    static void answerPermissions(Activity activity, int request, boolean granted, String... names) {
        int[] results = new int[names.length];
        // 0 and -1 are the values of PERMISSION_GRANTED and PERMISSION_DENIED, and every name gets
        // the same answer.
        for (int i = 0; i < names.length; i++) results[i] = granted ? 0 : -1;
        // Updating the shadow application keeps later permission checks consistent with the result
        // being dispatched.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(names);
        else shadowOf(activity.getApplication()).denyPermissions(names);
        // This request key and these two extras are what Activity.dispatchActivityResult routes to
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Answers the save dialog with a content URI and gives what was written there. */
    static ByteArrayOutputStream saveTo(Activity activity, String name) {
        // Expects the app to have just started the create-document picker for a result.
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(name, save.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/saved/" + name);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // After registration, opening an output stream on target writes into saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        // Delivering RESULT_OK with the URI as data lets the app write its file, which the caller
        // then reads from saved.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        return saved;
    }

    /** FileProvider keeps each authority's roots statically, but each test has its own cache. */
    static void clearFileProviderRoots() throws ReflectiveOperationException {
        // Clearing the map makes the next lookup rebuild roots from the current test's context. A
        // missing field throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The WebView's message-listener feature: checks that the bridge asks for the site's origin
     * alone, captures the listener and its document-start scripts, and collects the replies.
     */
    static final class Bridge implements AutoCloseable {
        /**
         * Messages the app posts back through proxy, in order; binary messages are dropped.
         */
        final List<String> replies = new ArrayList<>();
        final List<String> startScripts = new ArrayList<>();
        /**
         * The same handler is returned for every document-start script.
         */
        final ScriptHandler handler = mock(ScriptHandler.class);
        final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) {}
        };
        /**
         * Static mocks stay active on this thread until closed.
         */
        private final MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
        private final MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class);
        private WebViewCompat.WebMessageListener listener;

        Bridge() {
            // Reporting every feature as supported sends the app down its bridge path.
            feature.when(() -> WebViewFeature.isFeatureSupported(anyString())).thenReturn(true);
            compat.when(() -> WebViewCompat.addWebMessageListener(any(), anyString(), anySet(),
                    any())).thenAnswer(call -> {
                        // Argument 2 holds the allowed origin rules, so registering with anything
                        // other than exactly the site origin fails the test. A later registration
                        // replaces the captured listener.
                        assertEquals(Set.of(NavigationPolicy.ORIGIN), call.getArgument(2));
                        return listener = call.getArgument(3);
                    });
            compat.when(() -> WebViewCompat.addDocumentStartJavaScript(any(), anyString(),
                    anySet())).thenAnswer(call -> {
                        assertEquals(Set.of(NavigationPolicy.ORIGIN), call.getArgument(2));
                        // Argument 1 is the script source.
                        startScripts.add(call.getArgument(1));
                        return handler;
                    });
        }

        /**
         * Posts as the site's own origin from the main frame.
         */
        void post(String message) {
            post(message, NavigationPolicy.ORIGIN, true);
        }

        /**
         * Calls the captured listener with no WebView, so the app must have registered it first.
         * Passing another origin or a subframe tests the app's own checks.
         */
        void post(String message, String origin, boolean mainFrame) {
            listener.onPostMessage(null, new WebMessageCompat(message), Uri.parse(origin),
                    mainFrame, proxy);
        }

        @Override public void close() {
            // Closing both mocks restores the real WebViewFeature and WebViewCompat.
            feature.close();
            compat.close();
        }
    }

    /** An HTTPS server on loopback whose certificate, for localhost, the test trusts. */
    static final class Server implements AutoCloseable {
        /**
         * Bodies keyed by request path. A path in redirects wins over the same path here.
         */
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> redirects = new HashMap<>();
        private final HttpsServer server;

        Server() throws Exception {
            SSLContext tls = tls();
            // This setting stays in place for every later HttpsURLConnection in the JVM and is not
            // undone by close.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = files.get(path);
                if (redirects.containsKey(path)) {
                    exchange.getResponseHeaders().add("Location", redirects.get(path));
                    // A length of -1 sends headers with no body.
                    exchange.sendResponseHeaders(302, -1);
                } else if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // The type is guessed from the path's file extension.
                    exchange.getResponseHeaders().add("Content-Type",
                            URLConnection.guessContentTypeFromName(path));
                    // A zero-length body makes the server switch to chunked encoding instead of a
                    // fixed length.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                // Closing the exchange ends the response; without it the client would wait.
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            // Uses localhost rather than the bound address so the name matches the certificate's
            // CN and SAN.
            return "https://localhost:" + server.getAddress().getPort() + path;
        }

        @Override public void close() {
            // A delay of 0 stops at once without waiting for open exchanges.
            server.stop(0);
        }

        private static SSLContext tls() throws Exception {
            // The keystore is generated once under target and reused by later runs; its
            // certificate is valid for 30 days from generation.
            File store = new File("target/localhost.p12");
            if (!store.exists()) {
                // Runs the keytool of the JVM running the tests. A nonzero exit aborts setup.
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "30",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                        "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
                if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            // The same store serves as key material and trust anchor, so the client trusts exactly
            // this self-signed certificate.
            trust.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            // A null random source makes SSLContext use the default one.
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return tls;
        }
    }
}
