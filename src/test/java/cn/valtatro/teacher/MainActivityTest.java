/*
 * Drives MainActivity under Robolectric through its WebView's client, chrome client, download
 * listener and long-click listener, checking how links are routed, the error panel and renderer
 * loss, full-screen video and Back, the file chooser and camera, media permission requests,
 * downloads and the image long-press menu. Each test starts from a fresh activity built in launch.
 * Helpers build mocked WebResourceRequest and PermissionRequest objects and feed chooser results
 * back through ShadowActivity. Children of base(activity) are addressed by index: 2 is the error
 * panel whose child 1 retries, and 3 is the notice button. TestHost's idleUntil, saveTo and
 * answerPermissions step the main looper and answer system prompts.
 */
package cn.valtatro.teacher;

import static cn.valtatro.teacher.TestHost.answerPermissions;
import static cn.valtatro.teacher.TestHost.base;
import static cn.valtatro.teacher.TestHost.idleUntil;
import static cn.valtatro.teacher.TestHost.saveTo;
import static cn.valtatro.teacher.TestHost.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The fields hold the activity under test and its shadows, and launch replaces all of them before
 * each test; longPressSavesOrSharesAnImage reassigns some of them for its own activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tests can pause the activity or fetch the new instance after it is recreated.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private ShadowActivity shadow;

    @Before
    public void launch() throws ReflectiveOperationException {
        // Runs before the activity is built, so TestHost's FileProvider reset is in place before
        // the activity starts.
        TestHost.clearFileProviderRoots();
        // setup() takes the activity through create, start and resume, so the start page load has
        // already been requested when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = webView(activity);
        web = shadowOf(webView);
        shadow = shadowOf(activity);
    }

    @Test
    public void startLoadsTheStartPageAndOffersTheBrowserWithoutTheBridge() {
        // On a normal start, only the start URL is loaded, the error panel stays GONE and no
        // dialog is shown.
        assertEquals(BuildConfig.START_URL, web.getLastLoadedUrl());
        assertEquals(View.GONE, base(activity).getChildAt(2).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Child 3 is a Button; clicking it below hands the start page to an external browser.
        Button notice = (Button) base(activity).getChildAt(3);
        System.out.println("Loaded " + web.getLastLoadedUrl()
                + "; shows the WebView and the notice \"" + notice.getText() + "\"");

        notice.performClick();
        Intent browser = shadow.getNextStartedActivity();
        // The browser hand-off is an ACTION_VIEW intent carrying the start URL, marked BROWSABLE.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BuildConfig.START_URL, browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * Only getUrl, isForMainFrame and hasGesture are stubbed; any other getter on the mock returns
     * Mockito's default value.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(mainFrame);
        when(request.hasGesture()).thenReturn(gesture);
        return request;
    }

    /**
     * Simulates a user tap on a main-frame link. A result of true means the client stopped the
     * WebView from loading the URL itself.
     */
    private boolean tap(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true, true));
    }

    @Test
    public void linksStayInsideOrOpenInTheBrowser() {
        // Given the assertion, this hash route counts as the start page's origin in the test
        // build. The result false lets the WebView load it, and no activity is started.
        assertFalse(tap("https://teacher-app.example/#/classes"));
        assertNull(shadow.getNextStartedActivity());
        // A foreign https host is overridden and sent to the browser as ACTION_VIEW with the same
        // URL.
        assertTrue(tap("https://other.test/help"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.test/help", browser.getDataString());
    }

    @Test
    public void walletAndOtherLinksFollowTheirRules() {
        String alipay = "com.eg.android.AlipayGphone";
        String[][] wallets = {{"alipays://platformapi/pay", alipay, "alipays://platformapi/pay"},
                {"weixin://wap/pay?id=1", "com.tencent.mm", "weixin://wap/pay?id=1"},
                {"intent://platformapi/pay#Intent;scheme=alipays;package=" + alipay + ";end",
                        alipay, "alipays://platformapi/pay"}};
        for (String[] wallet : wallets) {
            // Every wallet link is overridden and becomes a BROWSABLE ACTION_VIEW intent pinned to
            // its package.
            assertTrue(tap(wallet[0]));
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(wallet[1], intent.getPackage());
            assertEquals(wallet[2], intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }

        tap("intent://pay#Intent;scheme=alipays;package=com.other.app;end");
        assertNull(shadow.getNextStartedActivity());
        assertEquals("已拦截不支持的应用跳转", ShadowToast.getTextOfLatestToast());
        // A tel: link is not dialled. A toast points the user to the browser instead.
        tap("tel:10086");
        assertNull(shadow.getNextStartedActivity());
        assertEquals("此链接请在浏览器中打开", ShadowToast.getTextOfLatestToast());

        WebViewClient client = web.getWebViewClient();
        // A foreign sub-frame request with a gesture, and a foreign main-frame request without
        // one, are both overridden, but neither opens the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://o.test/", false, true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://o.test/", true, false)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void aFailedPageShowsThePanelAndRetryReloadsTheStartPage() {
        WebViewClient client = web.getWebViewClient();
        View panel = base(activity).getChildAt(2);
        // After a main-frame load error followed by the page finishing, the panel is visible.
        client.onReceivedError(webView, request(BuildConfig.START_URL, true, false), null);
        client.onPageFinished(webView, BuildConfig.START_URL);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Starting a new page hides the panel again.
        client.onPageStarted(webView, BuildConfig.START_URL, null);
        assertEquals(View.GONE, panel.getVisibility());
        // An HTTP error on a sub-resource leaves the panel hidden; only a main-frame HTTP error
        // shows it, and that needs no onPageFinished.
        client.onReceivedHttpError(webView, request("https://o.test/a.js", false, false), null);
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedHttpError(webView, request(BuildConfig.START_URL, true, false), null);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A different URL is loaded first so that the retry's load of START_URL shows up as the
        // last loaded URL.
        webView.loadUrl("https://teacher-app.example/#/classes");
        ((ViewGroup) panel).getChildAt(1).performClick();
        assertEquals(BuildConfig.START_URL, web.getLastLoadedUrl());
    }

    @Test
    public void aLostRendererDropsTheWebViewAndRetryRecreates() {
        View panel = base(activity).getChildAt(2);
        // Returning true tells the WebView that the crash was handled. The dead WebView is
        // detached and destroyed, and the panel is shown in its place.
        assertTrue(web.getWebViewClient().onRenderProcessGone(webView, null));
        assertNull(webView.getParent());
        assertTrue(web.wasDestroyCalled());
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((ViewGroup) panel).getChildAt(1).performClick();
        // The retry recreates the activity, so the looper is drained before the new instance is
        // read. The new instance loads the start page in a fresh WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertEquals(BuildConfig.START_URL,
                shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void fullScreenVideoBackAndPause() {
        WebChromeClient chrome = web.getWebChromeClient();
        View video = new View(activity);
        WebChromeClient.CustomViewCallback shown = mock(WebChromeClient.CustomViewCallback.class);
        // The full-screen view is added to base in place of the hidden WebView, and the immersive
        // system-UI flags are set.
        chrome.onShowCustomView(video, shown);
        assertSame(base(activity), video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are compared, so any other system-UI flags are ignored.
        assertEquals(immersive,
                activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        WebChromeClient.CustomViewCallback second = mock(WebChromeClient.CustomViewCallback.class);
        // A second onShowCustomView while one view is already showing is turned down by calling
        // its callback's onCustomViewHidden right away.
        chrome.onShowCustomView(new View(activity), second);
        verify(second).onCustomViewHidden();

        // With a custom view showing, Back only leaves full screen: it detaches the view, shows
        // the WebView again and notifies the first callback.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        verify(shown).onCustomViewHidden();
        // Next, Back goes through WebView history when possible. With no history left, it moves
        // the task to the back instead of finishing the activity.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadow.isTaskMovedToBack());

        // On pause, the activity runs a script that is guarded by an existence check, so pages
        // without TeacherShell are unaffected, and it also pauses the WebView.
        controller.pause();
        assertEquals("window.TeacherShell && TeacherShell.pauseMedia()",
                web.getLastEvaluatedJavascript());
        assertTrue(web.wasOnPauseCalled());
    }

    /**
     * Builds a single-type, single-file request. createIntent returns GET_CONTENT, so the intent
     * the activity launches can be checked.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(type);
            }
        };
    }

    /** The page's answers to its file choosers. */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * Each callback invocation adds one entry to answers, either the Uri array or null.
     * onShowFileChooser must return true, which claims the callback.
     */
    private void choose(boolean capture) {
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback,
                params(capture, "image/*")));
    }

    /** parseResult asks the WebView provider, which Robolectric lacks. */
    private void answerChooser(int result, Uri data) {
        // Takes the pending chooser launch and delivers the result. The static stub ignores the
        // result code and returns the reply intent's data, so any difference between OK and cancel
        // comes from the activity itself. The stub is active only inside this try block.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        try (MockedStatic<WebChromeClient.FileChooserParams> parse =
                     mockStatic(WebChromeClient.FileChooserParams.class)) {
            parse.when(() -> WebChromeClient.FileChooserParams.parseResult(any(int.class), any()))
                    .thenAnswer(call -> new Uri[] {((Intent) call.getArgument(1)).getData()});
            shadow.receiveResult(request, result, new Intent().setData(data));
        }
    }

    @Test
    public void aChosenFileReachesThePage() {
        // A content URI picked with RESULT_OK reaches the page unchanged.
        choose(false);
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.peekNextStartedActivityForResult().intent
                .getAction());
        answerChooser(Activity.RESULT_OK, Uri.parse("content://media/picked/1"));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/picked/1")}, answers.get(0));
    }

    @Test
    public void chooserRulesFileUrisCancelsOtherPagesAndTheCamera() throws IOException {
        choose(false);
        // A file: URI is not passed on: answers[0] ends up null even though the result was OK.
        answerChooser(Activity.RESULT_OK, Uri.parse("file:///sdcard/secret.txt"));
        choose(false);
        answerChooser(Activity.RESULT_CANCELED, null);
        // A capture request first asks for the camera permission. If it is refused, the activity
        // falls back to the ordinary GET_CONTENT chooser.
        choose(true);
        assertEquals(FilePicker.CAMERA_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        answerPermissions(activity, FilePicker.CAMERA_PERMISSION, false, Manifest.permission.CAMERA);
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.peekNextStartedActivityForResult().intent
                .getAction());
        answerChooser(Activity.RESULT_CANCELED, null);
        // The file URI, the plain cancel and the cancel after denial all reached the page as null.
        assertArrayEquals(new Uri[][] {null, null, null}, answers.toArray(new Uri[0][]));

        choose(true);
        // With the permission granted, an ACTION_IMAGE_CAPTURE intent is launched whose
        // EXTRA_OUTPUT is a FileProvider URI under captures/.
        answerPermissions(activity, FilePicker.CAMERA_PERMISSION, true, Manifest.permission.CAMERA);
        Intent camera = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://cn.valtatro.teacher.files/captures/", output.toString()
                .substring(0, output.toString().lastIndexOf('/') + 1));
        // The photo file is written into the cache captures folder under the URI's last segment.
        // The OK result carries no data, yet the page receives the output URI the activity chose.
        File photo = new File(new File(activity.getCacheDir(), "captures"),
                output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        answerChooser(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, answers.get(3));

        // After moving to a foreign origin, onShowFileChooser still returns true but answers null
        // immediately. That is why the list grows to 5 with a null fifth entry.
        webView.loadUrl("https://other.test/");
        choose(false);
        assertEquals(5, answers.size());
        assertNull(answers.get(4));
    }

    /**
     * Stubs only the request's origin and its resource list.
     */
    private static PermissionRequest media(String origin, String... resources) {
        PermissionRequest request = mock(PermissionRequest.class);
        when(request.getOrigin()).thenReturn(Uri.parse(origin));
        when(request.getResources()).thenReturn(resources);
        return request;
    }

    @Test
    public void theSiteGetsTheCameraItHolds() {
        // When CAMERA is already held, a same-origin video request is granted with no prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequest request = media(NavigationPolicy.ORIGIN,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(request);
        verify(request).grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    }

    @Test
    public void mediaRequestsAskThenGrantAllOrDeny() {
        WebChromeClient chrome = web.getWebChromeClient();
        // The two web resources are paired with the two Android permissions, which are requested
        // together under MEDIA_PERMISSION.
        String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[] names = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        PermissionRequest granted = media(NavigationPolicy.ORIGIN, both);
        chrome.onPermissionRequest(granted);
        assertArrayEquals(names, shadow.getLastRequestedPermission().requestedPermissions);
        answerPermissions(activity, MediaPermissions.MEDIA_PERMISSION, true, names);
        verify(granted).grant(both);

        // RECORD_AUDIO is refused while CAMERA is still held from the grant above. The whole
        // request is denied, never partly granted.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionRequest refused = media(NavigationPolicy.ORIGIN, both);
        chrome.onPermissionRequest(refused);
        answerPermissions(activity, MediaPermissions.MEDIA_PERMISSION, false,
                Manifest.permission.RECORD_AUDIO);
        verify(refused).deny();
        verify(refused, never()).grant(any());

        PermissionRequest cancelled = media(NavigationPolicy.ORIGIN,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Once a request is cancelled, a later permission answer neither grants nor denies it.
        chrome.onPermissionRequest(cancelled);
        chrome.onPermissionRequestCanceled(cancelled);
        answerPermissions(activity, MediaPermissions.MEDIA_PERMISSION, true,
                Manifest.permission.RECORD_AUDIO);
        verify(cancelled, never()).grant(any());
        verify(cancelled, never()).deny();

        // A foreign origin is denied, and so is protected-media ID even from the site's own
        // origin.
        PermissionRequest stranger = media("https://other.test",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        PermissionRequest protectedMedia = media(NavigationPolicy.ORIGIN,
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(stranger);
        chrome.onPermissionRequest(protectedMedia);
        verify(stranger).deny();
        verify(protectedMedia).deny();
    }

    @Test
    public void aDownloadIsSavedWhereTheUserChooses() throws Exception {
        byte[] report = "class,score\n3A,92\n".getBytes(StandardCharsets.UTF_8);
        try (TestHost.Server server = new TestHost.Server()) {
            server.files.put("/report.csv", report);
            // The download is fetched away from the main thread, so the test waits until the
            // create-document request appears. Its type comes from the download's mimetype.
            web.getDownloadListener().onDownloadStart(server.url("/report.csv"), "", "",
                    "text/csv", report.length);
            idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
            assertEquals("text/csv", shadow.peekNextStartedActivityForResult().intent.getType());
            // saveTo answers the save prompt with a stream. The test then waits until every byte
            // has been written to it.
            ByteArrayOutputStream saved = saveTo(activity, "report.csv");
            idleUntil(() -> saved.size() == report.length);
            assertArrayEquals(report, saved.toByteArray());
        }
    }

    @Test
    public void downloadsRefuseOtherSchemesASecondOneAndUnsafeRedirects() throws Exception {
        // A non-https download is refused with a toast before any fetch happens.
        web.getDownloadListener().onDownloadStart("http://other.test/a.csv", "", "", "", 1);
        assertEquals("文件地址已失效，请重新导出", ShadowToast.getTextOfLatestToast());
        try (TestHost.Server server = new TestHost.Server()) {
            server.files.put("/a.csv", new byte[] {1});
            // /moved.csv redirects to an http URL, which the fetch is expected to reject.
            server.redirects.put("/moved.csv", "http://localhost/a.csv");
            web.getDownloadListener().onDownloadStart(server.url("/a.csv"), "", "", "", 1);
            idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
            // While the first save prompt is still pending, a second download is turned away with
            // a toast.
            web.getDownloadListener().onDownloadStart(server.url("/a.csv"), "", "", "", 1);
            assertEquals("请先完成上一个文件的保存", ShadowToast.getTextOfLatestToast());
            // Cancelling the save prompt shows a toast and frees the slot for the next download.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
            assertEquals("已取消保存", ShadowToast.getTextOfLatestToast());

            web.getDownloadListener().onDownloadStart(server.url("/moved.csv"), "", "", "", 1);
            // A redirect to http ends in the network-failure toast and never reaches a save
            // prompt.
            idleUntil(() -> "下载失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadow.getNextStartedActivityForResult());
        }
    }

    @Test
    public void longPressSavesOrSharesAnImage() throws Exception {
        try (TestHost.Bridge bridge = new TestHost.Bridge();
                TestHost.Server server = new TestHost.Server()) {
            // The activity is rebuilt while TestHost.Bridge is open, and it replaces the fields
            // set up in launch.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            webView = webView(activity);
            shadow = shadowOf(activity);
            server.files.put("/cat.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});

            // A long press on an image hit is consumed and opens a menu whose item 1 is sharing.
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(
                    WebView.HitTestResult.IMAGE_TYPE, server.url("/cat.png")));
            assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("分享图片", menu.getListView().getAdapter().getItem(1));
            shadowOf(menu).clickOnItem(1);
            // The image is fetched in the background, then shared through a chooser wrapping
            // ACTION_SEND with a FileProvider URI under exports/.
            idleUntil(() -> shadow.peekNextStartedActivity() != null);
            Intent share = shadow.getNextStartedActivity().getParcelableExtra(
                    Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals("cn.valtatro.teacher.files", image.getAuthority());
            assertTrue(image.getPath().startsWith("/exports/") && image.getPath().endsWith("cat.png"));

            // A blob: URL is not fetched natively. Save (item 0) instead asks the page's
            // TeacherShell.download to handle it, with the URL JSON-escaped (slashes become \/), a
            // fixed file name and 'save'.
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(
                    WebView.HitTestResult.IMAGE_TYPE, "blob:https://teacher-app.example/7"));
            shadowOf(webView).getOnLongClickListener().onLongClick(webView);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            assertTrue(script, script.startsWith(
                    "TeacherShell.download(\"blob:https:\\/\\/teacher-app.example\\/7\", "
                            + "'幻兽学院图片.png', 'save')"));
        }
    }
}
