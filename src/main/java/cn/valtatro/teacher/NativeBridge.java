/*
 * Connects the web page to native Android features through a message listener named TeacherNative.
 * The page posts JSON requests carrying a requestId and a type, and each request is answered with
 * a JSON reply that echoes that id. Export messages (begin, chunk, abort, end) run on a single
 * worker thread that feeds the TransferStore, while every other type goes straight through
 * dispatch. An adapter script read from assets is injected either at document start or after load,
 * with the current notification status substituted in. The generation counter, bumped by
 * navigated, lets in-flight export work from an earlier page be recognised and rejected.
 */
package cn.valtatro.teacher;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeBridge {
    private final MainActivity activity;
    private final WebView webView;
    private final FileActions files;
    private final TransferStore transfers;
    private final NativeNotifications notifications;
    /**
     * One thread keeps transfer steps in arrival order and serializes them with the cleanup that
     * navigated queues.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BridgeSupport support;
    /**
     * At most one off-screen print view exists at a time; printHtml replaces it and close destroys
     * it.
     */
    private WebView printView;
    private String adapterScript;
    /**
     * Kept so updateAdapter can remove the previous document-start script before adding its
     * replacement; otherwise every earlier copy would also run.
     */
    private ScriptHandler adapterHandler;
    /**
     * Read on the worker and UI threads, hence volatile.
     */
    private volatile long generation;

    NativeBridge(MainActivity activity, WebView webView, FileActions files) throws IOException {
        this.activity = activity;
        this.webView = webView;
        this.files = files;
        transfers = new TransferStore(files.directory());
        notifications = new NativeNotifications(activity);
        support = new BridgeSupport(
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER),
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT));
    }

    /**
     * Returns false without registering anything when the bridge is unsupported. If the asset read
     * fails, the IOException propagates after the listener is already registered.
     */
    boolean install() throws IOException {
        if (!support.hasBridge()) return false;
        WebViewCompat.addWebMessageListener(webView, "TeacherNative",
                Collections.singleton(NavigationPolicy.ORIGIN),
                (view, message, source, mainFrame, proxy) -> {
                    // Non-string messages, subframe messages and messages from sources that fail
                    // isInternal are dropped with no reply at all.
                    if (!mainFrame || message.getType() != WebMessageCompat.TYPE_STRING
                            || !NavigationPolicy.isInternal(source.toString())) return;
                    receive(message.getData(), proxy);
                });
        // The asset is read whole in 8 KB pieces and kept decoded, so both injection paths can
        // reuse it.
        try (InputStream input = activity.getAssets().open("native-adapter.js")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int count;
            while ((count = input.read(bytes)) != -1) buffer.write(bytes, 0, count);
            adapterScript = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            if (support.injectAtStart()) updateAdapter();
        }
        return true;
    }

    /**
     * Failures found before a valid id exists are answered with an empty requestId. For example, a
     * 600,001-character message is rejected before it is parsed.
     */
    private void receive(String raw, JavaScriptReplyProxy proxy) {
        final JSONObject json;
        final String id;
        try {
            if (raw == null || raw.length() > 600_000)
                throw new IOException("消息过大，请使用分块导出");
            json = new JSONObject(raw);
            id = json.getString("requestId");
            if (!id.matches("[A-Za-z0-9_-]{1,80}"))
                throw new IOException("消息编号无效");
        } catch (Exception error) {
            reply(proxy, "", null, error.getMessage());
            return;
        }
        // Once the id is valid, any failure while handling the type, such as a missing "type" key,
        // is reported under that id.
        try {
            String type = json.getString("type");
            if (type.equals("begin") || type.equals("chunk")
                    || type.equals("abort") || type.equals("end")) {
                transfer(json, proxy, id);
                return;
            }
            dispatch(type, json, proxy, id);
        } catch (Exception error) {
            reply(proxy, id, null, error.getMessage());
        }
    }

    private void transfer(JSONObject json, JavaScriptReplyProxy proxy, String id) {
        // A navigation bumps the generation; stale transfer messages are rejected.
        final long current = generation;
        // The generation was captured when the message arrived, not when the task runs, so a
        // navigation that happens while the task waits in the queue makes it fail.
        worker.execute(() -> {
            try {
                if (current != generation) throw new IOException("页面已切换，请重新导出");
                String exportId = json.getString("id");
                switch (json.getString("type")) {
                    case "begin":
                        transfers.begin(exportId, json.getString("name"),
                                json.optString("mime"), json.getLong("size"),
                                json.getString("action"));
                        break;
                    case "chunk":
                        transfers.append(exportId, json.getInt("index"),
                                json.getString("data"));
                        break;
                    case "abort":
                        transfers.abort(exportId);
                        break;
                    case "end":
                        // finish runs on the worker, but the generation is checked again on the UI
                        // thread because a navigation can land in between. A stale file is deleted
                        // here because finish already released it from the TransferStore, so its
                        // close would no longer remove it. For a current page, files.present
                        // reports errors through its callback, which is why this case skips the
                        // generic success reply below.
                        TransferStore.Result result = transfers.finish(exportId);
                        activity.runOnUiThread(() -> {
                            if (current != generation) {
                                if (!result.file.delete())
                                    Log.w("TeacherShell", "过期导出清理失败");
                                reply(proxy, id, null, "页面已切换，请重新导出");
                            } else files.present(result,
                                    error -> reply(proxy, id, null, error));
                        });
                        return;
                    default:
                        throw new IOException("未知导出操作");
                }
                // Acknowledges begin, chunk and abort with an empty success reply.
                activity.runOnUiThread(() -> reply(proxy, id, null, null));
            } catch (Exception error) {
                activity.runOnUiThread(() -> reply(proxy, id, null, error.getMessage()));
            }
        });
    }

    /**
     * Cases ending in break share the success reply at the end, while cases that return send their
     * own reply, some of them later from a callback. Exceptions, such as a missing key in
     * getString, propagate to receive and become an error reply.
     */
    private void dispatch(String type, JSONObject json, JavaScriptReplyProxy proxy,
            String id) throws Exception {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        switch (type) {
            case "notificationStatus":
                reply(proxy, id, notifications.status(), null);
                return;
            // The success reply only means the HTML began loading; the print dialog opens later,
            // from onPageFinished.
            case "printHtml": printHtml(json.getString("html")); break;
            case "shareText":
                activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                                json.getString("text")), "分享"));
                break;
            // The action defaults to "save" when absent, and the reply is left to the error
            // callback of files.download.
            case "downloadUrl":
                files.download(json.getString("url"), json.optString("name"),
                        json.optString("action", "save"),
                        error -> reply(proxy, id, null, error));
                return;
            case "notice": activity.showMessage(json.getString("text")); break;
            case "notify":
                notifications.show(json.getString("tag"), json.getString("title"),
                        json.optString("body"));
                break;
            case "copy":
                clipboard.setPrimaryClip(ClipData.newPlainText("幻兽学院",
                        json.getString("text")));
                break;
            case "open": activity.openLink(json.getString("url")); break;
            case "paste": paste(clipboard, proxy, id); return;
            case "print": print(webView); break;
            case "notificationPermission":
                notifications.request(value -> reply(proxy, id, value, null));
                return;
            case "cancelNotification":
                notifications.cancel(json.getString("tag"));
                break;
            default: throw new IOException("未知原生操作");
        }
        reply(proxy, id, null, null);
    }

    /**
     * Resolves the pending permission request, then re-registers the adapter so documents loaded
     * afterwards start with the new status.
     */
    void notificationPermissionResult() {
        notifications.result();
        updateAdapter();
    }

    private void updateAdapter() {
        if (adapterScript == null || !support.injectAtStart()) return;
        if (adapterHandler != null) adapterHandler.remove();
        // The status is inserted JSON-quoted, so granted becomes the literal "granted" with quotes
        // and lands in the script as a string literal.
        String script = adapterScript.replace("__TT_NOTIFICATION_PERMISSION__",
                JSONObject.quote(notifications.status()));
        adapterHandler = WebViewCompat.addDocumentStartJavaScript(webView, script,
                Collections.singleton(NavigationPolicy.ORIGIN));
    }

    /**
     * Fallback injection after load. It runs only when support allows it for this URL and the
     * WebView's current URL is internal.
     */
    void pageFinished(String url) {
        if (adapterScript != null && support.injectAfterLoad(url)
                && NavigationPolicy.isInternal(webView.getUrl())) {
            String script = adapterScript.replace("__TT_NOTIFICATION_PERMISSION__",
                    JSONObject.quote(notifications.status()));
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Re-registers the adapter with the current status and asks the current page, if it defines
     * TeacherShell, to refresh its notification state; the catch discards a rejected promise.
     */
    void resumed() {
        updateAdapter();
        webView.evaluateJavascript(
                "window.TeacherShell && TeacherShell.refreshNotifications().catch(() => {})",
                null);
    }

    /**
     * Asks the user first, and each outcome sends exactly one reply. Paste sends the first clip
     * item coerced to text, or an empty string when the clipboard is empty; the negative button or
     * a dismissal sends an error.
     */
    private void paste(ClipboardManager clipboard, JavaScriptReplyProxy proxy, String id) {
        new AlertDialog.Builder(activity).setMessage("是否将剪贴板内容粘贴到幻兽学院？")
                .setPositiveButton("粘贴", (dialog, which) -> {
                    ClipData clip = clipboard.getPrimaryClip();
                    String value = clip == null || clip.getItemCount() == 0
                            ? "" : clip.getItemAt(0).coerceToText(activity).toString();
                    reply(proxy, id, value, null);
                }).setNegativeButton("取消",
                        (dialog, which) -> reply(proxy, id, null, "已取消粘贴"))
                .setOnCancelListener(dialog -> reply(proxy, id, null, "已取消粘贴")).show();
    }

    /**
     * Prints through the view's own print adapter on A4 paper; this serves both the main WebView
     * and the print view.
     */
    private void print(WebView view) {
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        manager.print("幻兽学院", view.createPrintDocumentAdapter("幻兽学院"),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    /**
     * Rejects HTML over 500,000 characters before anything else. It destroys the previous print
     * view and disables file and content access for the new one.
     */
    private void printHtml(String html) throws IOException {
        if (html.length() > 500_000) throw new IOException("打印内容过大，请分批打印");
        if (printView != null) printView.destroy();
        printView = new WebView(activity);
        printView.getSettings().setAllowFileAccess(false);
        printView.getSettings().setAllowContentAccess(false);
        printView.setWebViewClient(new WebViewClient() {
            // The print dialog opens each time this page finishes loading.
            @Override public void onPageFinished(WebView view, String url) { print(view); }

            // Returning true tells WebView the renderer loss was handled, so the app is not
            // killed. The field is cleared only if this view is still the current print view.
            @Override public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                view.destroy();
                if (printView == view) printView = null;
                activity.showMessage("打印页面已关闭，请重新打开打印");
                return true;
            }
        });
        // The base URL gives the printed HTML the site origin for resolving relative URLs.
        printView.loadDataWithBaseURL(NavigationPolicy.ORIGIN + "/", html, "text/html", "UTF-8",
                null);
    }

    /**
     * Posts {requestId, ok, value?, error?}, where ok is true only when error is null. It does
     * nothing when the listener feature is missing, and a failed post, such as to a closed page,
     * is only logged.
     */
    private void reply(JavaScriptReplyProxy proxy, String id, String value, String error) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            JSONObject json = new JSONObject().put("requestId", id).put("ok", error == null);
            if (value != null) json.put("value", value);
            if (error != null) json.put("error", error);
            proxy.postMessage(json.toString());
        } catch (Exception ignored) {
            Log.w("TeacherShell", "页面已关闭，原生回调失效");
        }
    }

    /**
     * The generation is bumped first so that queued transfer tasks see the mismatch. The cleanup
     * is queued on the same worker, so it runs after them and discards any partial export.
     */
    void navigated() {
        generation++;
        worker.execute(() -> {
            try { transfers.close(); }
            catch (IOException ignored) { Log.w("TeacherShell", "页面切换导出清理失败"); }
        });
    }

    /**
     * shutdownNow drops queued tasks and interrupts the worker, so the transfer cleanup here runs
     * on the calling thread instead.
     */
    void close() {
        worker.shutdownNow();
        try { transfers.close(); }
        catch (IOException ignored) { Log.w("TeacherShell", "导出清理失败"); }
        if (printView != null) printView.destroy();
    }
}
