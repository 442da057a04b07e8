/*
 * Hosts the teacher site in a single WebView. onCreate builds a FrameLayout holding the WebView, a
 * thin top progress bar and a hidden error panel, configures the WebView, and then creates the
 * native helpers before it loads or restores the page. SiteClient and ChromeClient route the
 * page's navigation, downloads, file choosers, media permission prompts and full-screen video to
 * those helpers, and onActivityResult and onRequestPermissionsResult hand system results back to
 * them by request code. webView becomes null after a renderer crash or onDestroy, so most paths
 * check it before use.
 */
package cn.valtatro.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {
    private WebView webView;
    private ProgressBar progress;
    private LinearLayout errorPanel;
    /**
     * fullScreenView, fullScreenCallback and previousSystemUi are set together in onShowCustomView
     * and cleared by exitFullScreen; a non-null fullScreenView is what marks full-screen mode
     * everywhere else.
     */
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    private int previousSystemUi;
    private FilePicker picker;
    private MediaPermissions media;
    private FileActions files;
    private NativeBridge bridge;
    /**
     * Set by showPageError for main-frame failures and cleared in onPageStarted; onPageFinished
     * reads it to choose between bridge.pageFinished and showing the error panel again.
     */
    private boolean pageFailed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // createViews must run first, because configureWebView and initializeNative both use
        // webView and the FrameLayout that holds it.
        createViews();
        configureWebView();
        // If helper setup fails, a blocking dialog is already up and will finish the activity, so
        // no page is loaded.
        if (!initializeNative()) {
            return;
        }
        // restoreState returns null when the bundle holds no usable history; in that case, and on
        // a first launch, the start page is loaded fresh.
        if (state == null || webView.restoreState(state) == null) {
            webView.loadUrl(BuildConfig.START_URL);
        }
    }

    /**
     * NativeBridge receives files, so it must be created after FileActions. This returns true
     * whether or not install succeeds; a failed install only replaces the long-press image menu
     * with the bottom notice. It returns false only on IOException, after showing a
     * non-cancellable dialog whose button finishes the activity.
     */
    private boolean initializeNative() {
        try {
            picker = new FilePicker(this);
            media = new MediaPermissions(this);
            files = new FileActions(this);
            bridge = new NativeBridge(this, webView, files);
            if (bridge.install()) {
                configureLongPress();
            } else {
                showCompatibilityNotice();
            }
            return true;
        } catch (IOException error) {
            new AlertDialog.Builder(this).setMessage(error.getMessage())
                    .setPositiveButton("关闭", (d, w) -> finish()).setCancelable(false).show();
            return false;
        }
    }

    /**
     * Pins a 56dp button to the bottom of the root FrameLayout and gives the WebView a matching
     * bottom margin, so the notice sits below the page instead of covering it.
     */
    private void showCompatibilityNotice() {
        FrameLayout base = (FrameLayout) webView.getParent();
        Button notice = new Button(this);
        notice.setText("兼容模式：导出等功能请在浏览器中使用 ›");
        notice.setTextSize(12);
        notice.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(BuildConfig.START_URL))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                showMessage("未找到浏览器，请安装浏览器后打开 teacher-app.example");
            }
        });
        // createViews added the WebView with FrameLayout.LayoutParams, so this cast holds.
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        webParams.bottomMargin = dp(56);
        webView.setLayoutParams(webParams);
        base.addView(notice, new FrameLayout.LayoutParams(MATCH_PARENT, dp(56), Gravity.BOTTOM));
    }

    /**
     * Returning false for anything that is not an image leaves the WebView's default long-press
     * handling in place.
     */
    private void configureLongPress() {
        webView.setOnLongClickListener(view -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // && binds tighter than ||, so this bails out when there is no hit, no extra, or a
            // type that is neither IMAGE_TYPE nor SRC_IMAGE_ANCHOR_TYPE.
            if (hit == null || hit.getExtra() == null
                    || hit.getType() != WebView.HitTestResult.IMAGE_TYPE
                    && hit.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                return false;
            }
            final String source = hit.getExtra();
            new AlertDialog.Builder(this).setItems(new String[]{"保存图片", "分享图片"}, (dialog, which) -> {
                // Item 0 is save and item 1 is share; the resulting word is passed unchanged to
                // both download paths.
                String action = which == 0 ? "save" : "share";
                // Remote images use the native downloader; others go through the page's shell
                if (NavigationPolicy.isExternal(source)) {
                    files.download(source, "", action, message -> {
                        if (message != null) {
                            showMessage(message);
                        }
                    });
                } else {
                    // JSONObject.quote turns the source into a JavaScript string literal. A
                    // rejected page-side download is reported back through
                    // TeacherNative.postMessage as a notice with requestId 'image-error'.
                    webView.evaluateJavascript("TeacherShell.download("
                            + JSONObject.quote(source) + ", '幻兽学院图片.png', '" + action
                            + "').catch(e => TeacherNative.postMessage(JSON.stringify("
                            + "{requestId:'image-error',type:'notice',text:e.message})))", null);
                }
            }).show();
            return true;
        });
    }

    /**
     * Later FrameLayout children draw on top, so the 3dp progress bar overlays the top of the
     * page, and the full-size error panel with its opaque white background hides the WebView
     * completely when visible.
     */
    private void createViews() {
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP));

        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorPanel.setBackgroundColor(Color.WHITE);
        TextView message = new TextView(this);
        message.setText("暂时无法打开幻兽学院\n请检查网络后重试");
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        errorPanel.addView(message);
        Button retry = new Button(this);
        retry.setText("重新加载");
        retry.setOnClickListener(v -> retryPage());
        errorPanel.addView(retry);
        root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        errorPanel.setVisibility(View.GONE);
        setContentView(root);
    }

    /**
     * Enables JavaScript and DOM storage for the site, blocks file URLs but keeps content URIs
     * readable, refuses third-party cookies and keeps remote debugging off.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setWebViewClient(new SiteClient());
        webView.setWebChromeClient(new ChromeClient());
        // files is still null while this runs inside onCreate, because initializeNative comes
        // later, so the listener checks it on every call. Only URLs that
        // NavigationPolicy.isExternal accepts reach the downloader. A null message from the
        // callback means there is nothing to report.
        webView.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            if (files == null || !NavigationPolicy.isExternal(url)) {
                showMessage("文件地址已失效，请重新导出");
                return;
            }
            files.download(url, "", "save", message -> {
                if (message != null) {
                    showMessage(message);
                }
            });
        });
    }

    /**
     * The checks run in order and the first match wins: internal links load in this WebView,
     * wallet links go to openWallet, other external links go to an outside app, and anything else
     * only shows a toast.
     */
    void openLink(String link) {
        if (NavigationPolicy.isInternal(link)) {
            webView.loadUrl(link);
        } else if (WalletLinks.isWallet(link)) {
            openWallet(link);
        } else if (NavigationPolicy.isExternal(link)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException error) {
                showMessage("未找到可打开此链接的浏览器");
            }
        } else {
            showMessage("此链接请在浏览器中打开");
        }
    }

    /**
     * intent: URIs are parsed with URI_INTENT_SCHEME and anything else is treated as a plain VIEW
     * link. Only the data Uri is kept: a fresh VIEW intent is built and pinned to the package that
     * WalletLinks.packageFor maps from the scheme, so extras, components and flags in the parsed
     * intent are dropped.
     */
    private void openWallet(String link) {
        try {
            Intent walletIntent = link.startsWith("intent:")
                    ? Intent.parseUri(link, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Uri data = walletIntent.getData();
            String packageName = data == null ? null
                    : WalletLinks.packageFor(data.getScheme());
            // Rejects the link when its scheme maps to no package, or when the parsed intent names
            // a package different from the mapped one.
            if (packageName == null || walletIntent.getPackage() != null
                    && !packageName.equals(walletIntent.getPackage())) {
                throw new IllegalArgumentException("不支持的应用跳转");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, data).setPackage(packageName)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            showMessage("未安装对应应用，请使用页面的浏览器付款入口");
        } catch (Exception error) {
            showMessage("已拦截不支持的应用跳转");
        }
    }

    /**
     * Returns immediately when not in full screen, so onBackPressed and onDestroy can call it
     * unconditionally. It restores the saved system UI flags with the light status bar added,
     * shows the WebView again if it still exists, and then notifies the page. fullScreenView is
     * cleared before the callback, so any later call stops at the first check.
     */
    private void exitFullScreen() {
        if (fullScreenView == null) {
            return;
        }
        ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
        fullScreenView = null;
        getWindow().getDecorView().setSystemUiVisibility(
                previousSystemUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        if (fullScreenCallback != null) {
            fullScreenCallback.onCustomViewHidden();
        }
        fullScreenCallback = null;
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them only briefly.
     */
    @SuppressWarnings("deprecation")
    private void applyFullScreenBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the full-screen flags again whenever the window regains focus during full-screen
        // playback.
        if (hasFocus && fullScreenView != null) {
            applyFullScreenBars();
        }
    }

    private void showPageError() {
        pageFailed = true;
        progress.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * After a renderer crash webView is null, so the whole activity is recreated. Otherwise the
     * start page is reloaded, and onPageStarted hides the panel.
     */
    private void retryPage() {
        if (webView == null) {
            recreate();
            return;
        }
        webView.loadUrl(BuildConfig.START_URL);
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rounds pixels to the nearest whole value; for example, at density 2.75, dp(56) gives 154.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The null checks cover results that arrive after initializeNative failed.
        if (request == FilePicker.PICK_FILE && picker != null) {
            picker.result(result, data);
        }
        if (request == FileActions.SAVE_FILE && files != null) {
            files.result(result, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        // media.finish reads the current permission state itself, so the grants array is not
        // passed on.
        if (request == MediaPermissions.MEDIA_PERMISSION && media != null) {
            media.finish();
        }
        if (request == FilePicker.CAMERA_PERMISSION && picker != null) {
            picker.permissionResult();
        }
        if (request == NativeNotifications.PERMISSION && bridge != null) {
            bridge.notificationPermissionResult();
        }
    }

    /**
     * Back leaves full screen first, then walks web history, and otherwise moves the task to the
     * background instead of finishing, so the page stays loaded.
     */
    @Override
    public void onBackPressed() {
        if (fullScreenView != null) {
            exitFullScreen();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (webView != null) {
            // Writes the WebView history into the bundle that restoreState reads back in onCreate.
            webView.saveState(state);
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The window.TeacherShell && guard makes this a no-op on pages that do not define the
            // shell. Cookies are flushed to storage before the activity pauses.
            webView.evaluateJavascript("window.TeacherShell && TeacherShell.pauseMedia()", null);
            webView.onPause();
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // The bridge is told about a resume only while the WebView still exists.
        if (bridge != null && webView != null) {
            bridge.resumed();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves full screen and ends the helpers first. The WebView is then detached from its
        // parent before destroy, and the field is nulled so any late callback sees it as gone.
        exitFullScreen();
        if (picker != null) {
            picker.pageEnded();
        }
        if (media != null) {
            media.close();
        }
        if (bridge != null) {
            bridge.close();
        }
        if (files != null) {
            files.close();
        }
        if (webView != null) {
            ((FrameLayout) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private final class SiteClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String link = request.getUrl().toString();
            if (NavigationPolicy.isInternal(link)) {
                return false;
            }
            if (request.isForMainFrame() && request.hasGesture()) {
                openLink(link);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (bridge != null) {
                bridge.navigated();
            }
            if (files != null) {
                files.navigated();
            }
            if (picker != null) {
                picker.pageEnded();
            }
            if (media != null) {
                media.close();
            }
            pageFailed = false;
            errorPanel.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
            if (!pageFailed && bridge != null) {
                bridge.pageFinished(url);
            }
            if (pageFailed) {
                errorPanel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                showPageError();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse response) {
            // An HTTP error status on the main document counts as a failed load as well.
            if (request.isForMainFrame()) {
                showPageError();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            ((FrameLayout) view.getParent()).removeView(view);
            view.destroy();
            webView = null;
            showPageError();
            return true;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            // The reported value runs from 0 to 100, matching the ProgressBar's default maximum.
            progress.setProgress(value);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Choosers are offered only while an internal page is showing; otherwise passing null
            // cancels the request. Returning true means the callback has been taken and is
            // answered on both paths.
            if (picker != null && NavigationPolicy.isInternal(view.getUrl())) {
                picker.show(callback, params);
            } else {
                callback.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Without the helper, every camera or microphone request is denied.
            if (media != null) {
                media.request(request);
            } else {
                request.deny();
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (media != null) {
                media.cancel(request);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time; a second one is declined at once. The
            // current system UI flags are saved for exitFullScreen, the view is placed over the
            // whole root, and the WebView is hidden.
            if (fullScreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullScreenView = view;
            fullScreenCallback = callback;
            previousSystemUi = getWindow().getDecorView().getSystemUiVisibility();
            ((FrameLayout) webView.getParent()).addView(view,
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            webView.setVisibility(View.GONE);
            applyFullScreenBars();
        }

        @Override
        public void onHideCustomView() {
            exitFullScreen();
        }
    }
}
