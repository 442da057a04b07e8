/*
 * Gets files to the user: present either shares a temporary file through a chooser or asks the
 * system for a save location, and download fetches an HTTPS file before handing it to present. One
 * worker thread does the copies and downloads, and it posts back with runOnUiThread before
 * touching pending, completion or the busy flags. New work is refused while pending, downloading
 * or awaitingResult is set. navigated bumps generation and close sets closed, so callbacks that
 * arrive later discard their file.
 */
package cn.valtatro.teacher;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FileActions {
    /**
     * Request code for the save-location picker; the activity result for it has to be passed to
     * result().
     */
    static final int SAVE_FILE = 110;

    private final Activity activity;
    /**
     * A single thread, so a save copy and a download never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File directory;

    /**
     * Temporary file waiting for a save location; finish clears it and deletes the file.
     */
    private TransferStore.Result pending;
    private Completion completion;
    private boolean awaitingResult;
    private boolean downloading;
    private boolean closed;
    /**
     * Incremented by navigated; a download compares it with its starting value to drop results
     * that arrive after the page changed.
     */
    private long generation;

    FileActions(Activity activity) throws IOException {
        this.activity = activity;
        directory = new File(activity.getCacheDir(), "exports");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法建立导出目录");
        }

        // Files older than 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) are deleted, including
        // shared files that nothing else removes; failed deletes are only logged.
        File[] residue = directory.listFiles();
        // listFiles returns null when the directory cannot be read, so cleanup is skipped instead
        // of failing construction.
        if (residue == null) {
            return;
        }
        for (File file : residue) {
            if (file.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000
                    && !file.delete()) {
                Log.w("TeacherShell", "临时导出未清理");
            }
        }
    }

    File directory() {
        return directory;
    }

    void present(TransferStore.Result result, Completion completion) {
        // A busy instance deletes the new result's file and reports at once, so a refused export
        // leaves no temporary file. A finished download clears downloading first, so it does not
        // block itself.
        if (closed || pending != null || downloading || awaitingResult) {
            discard(result);
            completion.complete("请先完成上一个文件的保存");
            return;
        }
        // Sharing completes synchronously and never sets pending.
        if ("share".equals(result.action)) {
            share(result, completion);
            return;
        }

        // These are set before launching so result() finds them; if launching throws, finish
        // deletes the file and reports.
        pending = result;
        this.completion = completion;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(result.mime);
        intent.putExtra(Intent.EXTRA_TITLE, result.name);
        try {
            awaitingResult = true;
            activity.startActivityForResult(intent, SAVE_FILE);
        } catch (RuntimeException error) {
            awaitingResult = false;
            finish("无法打开系统文件保存窗口");
        }
    }

    void result(int resultCode, Intent data) {
        // Cleared first, even when close or navigated has already finished the export and nothing
        // is pending.
        awaitingResult = false;
        if (pending == null) {
            return;
        }
        Uri target = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || target == null) {
            finish("已取消保存");
            return;
        }
        if (!"content".equals(target.getScheme())) {
            finish("无效的保存位置");
            return;
        }

        // Kept so the UI callback can tell whether this export is still the pending one.
        TransferStore.Result source = pending;
        worker.execute(() -> {
            String message = null;
            // Mode "wt" truncates the target, so overwriting a longer document leaves no old
            // bytes; a null stream becomes the same failure message.
            try (InputStream in = new FileInputStream(source.file);
                    OutputStream out = activity.getContentResolver()
                            .openOutputStream(target, "wt")) {
                if (out == null) {
                    throw new IOException("无法写入保存位置");
                }
                copy(in, out);
            } catch (IOException | SecurityException error) {
                message = "文件保存失败，请检查存储空间或权限";
            }
            // A null message means success and goes straight to the completion.
            final String finalMessage = message;
            activity.runOnUiThread(() -> {
                // If navigated or close ran during the copy, their finish already answered the
                // completion, so only the file is removed.
                if (pending == source) {
                    finish(finalMessage);
                } else {
                    discard(source);
                }
            });
        });
    }

    private void share(TransferStore.Result result, Completion completion) {
        try {
            // The random prefix keeps two shares with the same name apart; the moved file stays
            // until the constructor's 24-hour sweep.
            File shared = new File(directory, UUID.randomUUID() + "-" + result.name);
            if (!result.file.renameTo(shared)) {
                throw new IOException("无法准备分享文件");
            }
            Uri uri = FileProvider.getUriForFile(
                    activity, BuildConfig.APPLICATION_ID + ".files", shared);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(result.mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI so the read grant reaches the app picked in the chooser.
            intent.setClipData(ClipData.newRawUri(result.name, uri));
            activity.startActivity(Intent.createChooser(intent, "分享文件"));
            // Success is reported once the chooser opens, not after the user picks a target.
            completion.complete(null);
        } catch (RuntimeException | IOException error) {
            discard(result);
            completion.complete("无法打开分享面板");
        }
    }

    void download(String url, String filename, String operation, Completion completion) {
        if (!NavigationPolicy.isExternal(url)) {
            completion.complete("仅支持 HTTPS 文件下载");
            return;
        }
        // operation becomes the result's action, which present uses to choose sharing or saving.
        if (!"save".equals(operation) && !"share".equals(operation)) {
            completion.complete("未知下载操作");
            return;
        }
        if (closed || downloading || pending != null || awaitingResult) {
            completion.complete("请先完成上一个文件的保存");
            return;
        }

        downloading = true;
        // Snapshot compared after the fetch; a navigated call in between makes current !=
        // generation and the file is dropped.
        long current = generation;
        // The cookie is read on the calling thread and only for URLs that
        // NavigationPolicy.isInternal accepts.
        final String cookie = NavigationPolicy.isInternal(url)
                ? CookieManager.getInstance().getCookie(url) : null;
        worker.execute(() -> {
            try {
                TransferStore.Result result = fetch(url, filename, operation, cookie);
                activity.runOnUiThread(() -> {
                    downloading = false;
                    if (closed || current != generation) {
                        discard(result);
                        completion.complete("页面已切换，请重新下载");
                        return;
                    }
                    present(result, completion);
                });
            } catch (IOException | RuntimeException ignored) {
                activity.runOnUiThread(() -> {
                    downloading = false;
                    completion.complete("下载失败，请检查网络后重试");
                });
            }
        });
    }

    private TransferStore.Result fetch(
            String url, String fallbackName, String action,
            String cookie
    ) throws IOException {
        // Redirects are followed by hand, at most six requests (the first plus five redirects), so
        // every hop is checked with NavigationPolicy.isExternal before it is requested.
        String current = url;
        String requestCookie = cookie;
        for (int i = 0; i < 6; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            // Once a hop leaves the internal URLs, requestCookie stays null, so internal →
            // external → internal sends the cookie only on the first request.
            if (requestCookie != null && NavigationPolicy.isInternal(current)) {
                connection.setRequestProperty("Cookie", requestCookie);
            }
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    current = new URL(new URL(current), location).toString();
                    if (!NavigationPolicy.isExternal(current)) {
                        throw new IOException("不安全的下载跳转");
                    }
                    if (!NavigationPolicy.isInternal(current)) {
                        requestCookie = null;
                    }
                    continue;
                }
                // Any other status that is not a redirect, such as 204 or 206, fails the download.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("下载返回 " + status);
                }
                return receive(connection, current, fallbackName, action);
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("下载跳转次数过多");
    }

    private TransferStore.Result receive(
            HttpURLConnection connection, String url,
            String fallbackName, String action
    ) throws IOException {
        // Random name inside the exports directory; deleted if reading fails, otherwise owned by
        // the returned Result.
        File partial = new File(directory, UUID.randomUUID().toString());
        try {
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partial)) {
                copy(in, out);
            }
            String mime = TransferStore.safeMime(connection.getContentType() == null
                    ? "application/octet-stream" : connection.getContentType());
            String serverName = URLUtil.guessFileName(
                    url, connection.getHeaderField("Content-Disposition"), mime);
            // A non-empty fallbackName wins over the name guessed from the URL and
            // Content-Disposition.
            String name = fallbackName.isEmpty() ? serverName : fallbackName;
            return new TransferStore.Result(
                    partial, TransferStore.safeName(name), mime, action);
        } catch (IOException error) {
            if (!partial.delete()) {
                Log.w("TeacherShell", "下载暂存清理失败");
            }
            throw error;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Bytes are counted before each write, so the chunk that passes TransferStore.MAX_BYTES is
        // never written; earlier chunks stay in the output.
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > TransferStore.MAX_BYTES) {
                throw new IOException("文件超过 128 MB");
            }
            out.write(buffer, 0, read);
        }
    }

    private void finish(String message) {
        // Fields are cleared before the callback, so a completion that starts a new export sees an
        // idle instance.
        TransferStore.Result result = pending;
        Completion callback = completion;
        pending = null;
        completion = null;
        if (result != null) {
            discard(result);
        }
        if (callback != null) {
            callback.complete(message);
        }
    }

    private static void discard(TransferStore.Result result) {
        if (result.file.exists() && !result.file.delete()) {
            Log.w("TeacherShell", "导出暂存清理失败");
        }
    }

    void close() {
        // closed is set first so late download callbacks discard their files; shutdownNow also
        // interrupts a running task.
        closed = true;
        finish("页面已关闭");
        worker.shutdownNow();
    }

    void navigated() {
        // The increment invalidates downloads in flight, and finish answers a save still waiting
        // on the picker.
        generation++;
        finish("页面已切换，请重新导出");
    }

    /**
     * A null message means success; any other value is error text shown to the user.
     */
    interface Completion {
        void complete(String message);
    }
}
