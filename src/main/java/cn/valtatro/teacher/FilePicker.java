/*
 * Answers a WebView file-chooser request with either a camera capture or the system picker, and
 * returns the chosen URIs through its ValueCallback. show may first ask for the camera permission;
 * the activity has to pass that outcome to permissionResult and PICK_FILE results to result.
 * awaitingResult keeps a second request out while a system window is open, and a replaced or
 * failed request gets null. Captures live in cache/captures: accepted ones stay until pageEnded,
 * rejected ones are deleted at once.
 */
package cn.valtatro.teacher;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class FilePicker {
    static final int PICK_FILE = 100;
    static final int CAMERA_PERMISSION = 121;

    private final MainActivity activity;
    /**
     * Captures already handed to the page; removed only in pageEnded.
     */
    private final List<File> completedCaptures = new ArrayList<>();
    private ValueCallback<Uri[]> callback;
    private Uri capture;
    private File capturedFile;
    private WebChromeClient.FileChooserParams params;
    private boolean awaitingResult;

    FilePicker(MainActivity activity) {
        this.activity = activity;
        // Every file left in captures is deleted, whatever its age.
        File residue = new File(activity.getCacheDir(), "captures");
        File[] files = residue.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            remove(file);
        }
    }

    void show(ValueCallback<Uri[]> nextCallback, WebChromeClient.FileChooserParams next) {
        // Only an open system window blocks; an unanswered callback without one gets null from
        // cancel below.
        if (awaitingResult) {
            nextCallback.onReceiveValue(null);
            activity.showMessage("请先关闭上一个文件选择窗口");
            return;
        }

        cancel();
        callback = nextCallback;
        params = next;
        // The camera is used only when capture is requested and an accept type starts with image/
        // or video/; an empty accept list goes to the picker.
        if (next.isCaptureEnabled() && acceptsCapture()) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // awaitingResult also covers the permission dialog, so show refuses new requests
                // until permissionResult runs.
                awaitingResult = true;
                activity.requestPermissions(
                        new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            } else {
                camera();
            }
            return;
        }
        picker();
    }

    private boolean acceptsCapture() {
        for (String type : params.getAcceptTypes()) {
            if (type.startsWith("image/") || type.startsWith("video/")) return true;
        }
        return false;
    }

    void permissionResult() {
        awaitingResult = false;
        // A null callback means the request was cancelled while the dialog was open.
        if (callback == null) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            camera();
            return;
        }
        activity.showMessage("拍照权限未开启，可从文件选择图片");
        picker();
    }

    private void camera() {
        boolean video = params.getAcceptTypes().length > 0
                && params.getAcceptTypes()[0].startsWith("video/");
        Intent intent = new Intent(video
                ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File captures = new File(activity.getCacheDir(), "captures");
            if (!captures.isDirectory() && !captures.mkdirs()) {
                throw new IOException("无法准备拍照目录");
            }
            File file = new File(captures, UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
            capturedFile = file;
            capture = FileProvider.getUriForFile(
                    activity, BuildConfig.APPLICATION_ID + ".files", file);
            // The camera app gets write and read grants on the FileProvider URI, and ClipData
            // makes those grants apply.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capture)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("拍照", capture));
            awaitingResult = true;
            activity.startActivityForResult(intent, PICK_FILE);
        } catch (RuntimeException | IOException error) {
            awaitingResult = false;
            clearCapture();
            activity.showMessage("无法打开相机，请从文件选择图片");
            picker();
        }
    }

    private void picker() {
        try {
            awaitingResult = true;
            activity.startActivityForResult(params.createIntent(), PICK_FILE);
        } catch (RuntimeException error) {
            awaitingResult = false;
            activity.showMessage("未找到系统文件选择器");
            // Without a picker the callback is answered with null.
            cancel();
        }
    }

    void result(int resultCode, Intent data) {
        awaitingResult = false;
        if (callback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // The capture is used only if the camera wrote bytes; an empty or missing file falls
            // back to parsing the returned intent.
            results = capture != null && capturedFile != null && capturedFile.length() > 0
                    ? new Uri[]{capture}
                    : WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (results != null) {
                // 只接受 content URI，否则整体拒绝
                for (Uri uri : results) {
                    if (!"content".equals(uri.getScheme())) {
                        results = null;
                        break;
                    }
                }
            }
        }
        // A rejected or cancelled result deletes the capture, and an accepted one is kept for
        // pageEnded.
        if (results == null) {
            clearCapture();
        } else {
            if (capturedFile != null) {
                completedCaptures.add(capturedFile);
            }
        }
        // State is cleared before the callback, so a callback that opens a new chooser starts from
        // idle.
        ValueCallback<Uri[]> current = callback;
        callback = null;
        capture = null;
        capturedFile = null;
        params = null;
        current.onReceiveValue(results);
    }

    private void clearCapture() {
        if (capturedFile != null && capturedFile.exists() && !capturedFile.delete()) {
            Log.w("TeacherShell", "拍照暂存清理失败");
        }
        capture = null;
        capturedFile = null;
    }

    void cancel() {
        // With no open request, only the capture cleanup runs.
        ValueCallback<Uri[]> old = callback;
        if (old != null) old.onReceiveValue(null);
        callback = null;
        params = null;
        clearCapture();
    }

    void pageEnded() {
        // Answers any open request with null and deletes every capture delivered to the page.
        cancel();
        for (File file : completedCaptures) {
            remove(file);
        }
        completedCaptures.clear();
    }

    private static void remove(File file) {
        if (file.exists() && !file.delete()) {
            Log.w("TeacherShell", "拍照暂存清理失败");
        }
    }
}
