/*
 * Exercises NativeBridge's JSON protocol by posting messages through TestHost.Bridge as the page
 * would, then reading the JSON replies collected in bridge.replies. The tests cover chunked export
 * (begin, chunk, end, abort) with its limits, clipboard copy and confirmed paste, sharing, toasts,
 * opening links, printing, notification permission and posting, and malformed or foreign messages.
 * Each request carries a requestId and a type, and each reply reports ok with either an error or a
 * value. The bridge is opened before each activity is built and closed after each test.
 */
package cn.valtatro.teacher;

import static cn.valtatro.teacher.TestHost.answerPermissions;
import static cn.valtatro.teacher.TestHost.idleUntil;
import static cn.valtatro.teacher.TestHost.saveTo;
import static cn.valtatro.teacher.TestHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private TestHost.Bridge bridge;
    private MainActivity activity;
    private ShadowActivity shadow;

    /**
     * The Bridge is created before the activity so that the activity is built while it is open;
     * closeTheBridge closes it after every test.
     */
    @Before
    public void launchWithTheBridge() throws ReflectiveOperationException {
        TestHost.clearFileProviderRoots();
        bridge = new TestHost.Bridge();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @After
    public void closeTheBridge() {
        bridge.close();
    }

    /** Posts a request as the page does and gives the reply to it. */
    private JSONObject send(String type, Object... fields) throws Exception {
        // The requestId is derived from the reply count, so the first call sends "r0". The fields
        // are name/value pairs: send("copy", "text", "x") posts type copy with text x.
        JSONObject message = new JSONObject().put("requestId", "r" + bridge.replies.size())
                .put("type", type);
        for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
        return sendRaw(message.toString());
    }

    private JSONObject sendRaw(String raw) throws Exception {
        // Replies arrive asynchronously, so the helper waits for one more reply and returns the
        // one at the old count. It assumes each post yields exactly one reply.
        int before = bridge.replies.size();
        bridge.post(raw);
        idleUntil(() -> bridge.replies.size() > before);
        return new JSONObject(bridge.replies.get(before));
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        return reply.getString("error");
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void anExportFromThePageIsSavedThenShared() throws Exception {
        // The declared size of 8 equals the two 4-byte chunks, which must arrive with indexes 0
        // and 1 in order.
        assertTrue(send("begin", "id", "e1", "name", "scores.csv", "mime", "text/csv",
                "size", 8, "action", "save").getBoolean("ok"));
        assertTrue(send("chunk", "id", "e1", "index", 0, "data", base64("a,b\n")).getBoolean("ok"));
        assertTrue(send("chunk", "id", "e1", "index", 1, "data", base64("1,2\n")).getBoolean("ok"));
        int before = bridge.replies.size();
        // end is posted without waiting because its reply only comes after the user picks a save
        // location.
        bridge.post("{\"requestId\":\"end1\",\"type\":\"end\",\"id\":\"e1\"}");
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals("text/csv", shadow.peekNextStartedActivityForResult().intent.getType());
        ByteArrayOutputStream saved = saveTo(activity, "scores.csv");
        idleUntil(() -> bridge.replies.size() > before);
        assertEquals("a,b\n1,2\n", saved.toString("UTF-8"));
        assertTrue(new JSONObject(bridge.replies.get(before)).getBoolean("ok"));

        // An empty mime is resolved to text/plain, as the assertion below shows for a .txt name.
        // For a share, end replies ok at once and starts a chooser.
        send("begin", "id", "e2", "name", "notes.txt", "mime", "", "size", 2, "action", "share");
        send("chunk", "id", "e2", "index", 0, "data", base64("hi"));
        assertTrue(send("end", "id", "e2").getBoolean("ok"));
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT,
                Intent.class);
        assertEquals("text/plain", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("cn.valtatro.teacher.files", file.getAuthority());
        // The provider path resolves relative to the cache directory, where the shared bytes were
        // written.
        assertEquals("hi", new String(Files.readAllBytes(
                new File(activity.getCacheDir(), file.getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportRulesOrderSizeEncodingOneAtATimeAndNavigation() throws Exception {
        send("begin", "id", "e1", "name", "a.bin", "mime", "", "size", 3, "action", "save");
        // Only one export may be open at a time, so a second begin is refused.
        assertEquals("请先完成上一个导出", error(send("begin", "id", "e2", "name", "b.bin",
                "mime", "", "size", 1, "action", "save")));
        // Index 1 arriving before index 0 is refused, as is "*", which is not Base64, and 4 bytes
        // against a declared 3.
        assertEquals("导出数据顺序或块大小无效",
                error(send("chunk", "id", "e1", "index", 1, "data", base64("a"))));
        assertEquals("导出数据编码无效", error(send("chunk", "id", "e1", "index", 0, "data", "*")));
        assertEquals("导出数据超过声明大小",
                error(send("chunk", "id", "e1", "index", 0, "data", base64("abcd"))));
        send("chunk", "id", "e1", "index", 0, "data", base64("ab"));
        // After 2 of the 3 declared bytes, end is refused; abort then clears the export so that
        // later begins can proceed.
        assertEquals("导出数据尚未接收完整", error(send("end", "id", "e1")));
        assertTrue(send("abort", "id", "e1").getBoolean("ok"));
        // A size one above TransferStore.MAX_BYTES is refused at begin.
        assertEquals("导出大小或编号无效（上限 128 MB）", error(send("begin", "id", "e3",
                "name", "c.bin", "mime", "", "size", TransferStore.MAX_BYTES + 1, "action", "save")));

        send("begin", "id", "e4", "name", "d.bin", "mime", "", "size", 1, "action", "save");
        WebView webView = webView(activity);
        // A new page start invalidates the open export, so its next chunk fails.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, BuildConfig.START_URL, null);
        assertEquals("导出已失效，请重新导出",
                error(send("chunk", "id", "e4", "index", 0, "data", base64("d"))));
    }

    @Test
    public void theClipboardCopiesAndPastesAfterAsking() throws Exception {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue(send("copy", "text", "课堂码 42").getBoolean("ok"));
        assertEquals("课堂码 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A paste needs the user to confirm in a dialog; declining returns an error instead of the
        // clipboard text.
        assertEquals("课堂码 42", paste(AlertDialog.BUTTON_POSITIVE).getString("value"));
        assertEquals("已取消粘贴", error(paste(AlertDialog.BUTTON_NEGATIVE)));
    }

    private JSONObject paste(int button) throws Exception {
        int before = bridge.replies.size();
        bridge.post("{\"requestId\":\"p1\",\"type\":\"paste\"}");
        // No reply exists until a dialog button is pressed.
        assertEquals(before, bridge.replies.size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleUntil(() -> bridge.replies.size() > before);
        return new JSONObject(bridge.replies.get(before));
    }

    @Test
    public void sharingNoticesLinksAndPrinting() throws Exception {
        PrintManager printer = mock(PrintManager.class);
        // The mock PrintManager is installed as the activity's print service so the print calls
        // can be verified.
        Shadow.<ShadowContextImpl>extract(activity.getBaseContext())
                .setSystemService(Context.PRINT_SERVICE, printer);

        send("shareText", "text", "作业已发布");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("作业已发布", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT));
        send("notice", "text", "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        send("open", "url", "https://other.test/help");
        assertEquals("https://other.test/help", shadow.getNextStartedActivity().getDataString());

        // print prints the page at once. printHtml loads the HTML into an off-screen WebView and
        // prints only after that page finishes, so at this point only one print has been verified.
        assertTrue(send("print").getBoolean("ok"));
        assertTrue(send("printHtml", "html", "<h1>成绩单</h1>").getBoolean("ok"));
        verify(printer).print(eq("幻兽学院"), any(), any());
        // The off-screen print view prints once its page has loaded.
        Field field = MainActivity.class.getDeclaredField("bridge");
        field.setAccessible(true);
        Object nativeBridge = field.get(activity);
        field = NativeBridge.class.getDeclaredField("printView");
        field.setAccessible(true);
        WebView printView = (WebView) field.get(nativeBridge);
        // The HTML is loaded with the site's origin plus "/" as its base URL.
        assertEquals(NavigationPolicy.ORIGIN + "/",
                shadowOf(printView).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(printView).getWebViewClient().onPageFinished(printView, NavigationPolicy.ORIGIN);
        verify(printer, times(2)).print(eq("幻兽学院"), any(), any());
    }

    @Test
    public void notificationsAskThenPostAndCancel() throws Exception {
        // The document-start script tells the page that notification permission is "default" until
        // it is granted, and notify fails while it is not granted.
        assertTrue(bridge.startScripts.get(0).contains("notificationPermission: \"default\","));
        assertEquals("default", send("notificationStatus").getString("value"));
        assertEquals("通知权限未开启", error(send("notify", "tag", "hw", "title", "作业",
                "body", "明天交")));

        bridge.post("{\"requestId\":\"n1\",\"type\":\"notificationPermission\"}");
        assertEquals(NativeNotifications.PERMISSION, shadow.getLastRequestedPermission().requestCode);
        // After the grant, every start script registered so far has been removed through
        // bridge.handler, and a replacement reporting "granted" has been added at index scripts.
        int scripts = bridge.startScripts.size();
        answerPermissions(activity, NativeNotifications.PERMISSION, true,
                "android.permission.POST_NOTIFICATIONS");
        JSONObject granted = new JSONObject(bridge.replies.get(bridge.replies.size() - 1));
        assertEquals("granted", granted.getString("value"));
        verify(bridge.handler, times(scripts)).remove();
        assertTrue(bridge.startScripts.get(scripts)
                .contains("notificationPermission: \"granted\","));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(send("notify", "tag", "hw", "title", "作业", "body", "明天交")
                .getBoolean("ok"));
        // The notification id is the tag's hashCode, so posting and cancelling with the same tag
        // address the same notification.
        assertNotNull(shadowOf(manager).getNotification("hw".hashCode()));
        send("cancelNotification", "tag", "hw");
        assertNull(shadowOf(manager).getNotification("hw".hashCode()));
    }

    @Test
    public void badMessagesGetErrorsAndStrangersNoReply() throws Exception {
        // 600,001 characters exceed the bridge's size limit. The reply carries an empty requestId
        // because the message is never parsed.
        char[] large = new char[600_001];
        java.util.Arrays.fill(large, 'x');
        JSONObject tooLarge = sendRaw(new String(large));
        assertEquals("", tooLarge.getString("requestId"));
        assertEquals("消息过大，请使用分块导出", error(tooLarge));
        // A requestId containing a space is rejected, and unparseable JSON is answered with an
        // empty requestId.
        assertEquals("消息编号无效", error(sendRaw("{\"requestId\":\"a b\",\"type\":\"copy\"}")));
        assertEquals("", sendRaw("{not json").getString("requestId"));
        // An unknown type keeps the requestId in its error reply.
        JSONObject unknown = sendRaw("{\"requestId\":\"u1\",\"type\":\"format\"}");
        assertEquals("u1", unknown.getString("requestId"));
        assertEquals("未知原生操作", error(unknown));

        String notice = "{\"requestId\":\"s1\",\"type\":\"notice\",\"text\":\"hi\"}";
        // Neither post gets a reply, so the count stays at the four from the sendRaw calls above.
        // One comes from the site's origin with the flag false, the other from a foreign origin
        // with it true.
        bridge.post(notice, NavigationPolicy.ORIGIN, false);
        bridge.post(notice, "https://other.test", true);
        assertEquals(4, bridge.replies.size());
    }
}
