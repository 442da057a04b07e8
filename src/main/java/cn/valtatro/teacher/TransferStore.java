/*
 * Receives one export at a time as Base64 chunks and writes the decoded bytes into a randomly
 * named file in the export directory. begin opens the file and records the declared size, and
 * append accepts chunks only in index order. finish hands the file to the caller once exactly the
 * declared bytes have arrived. abort and close delete an unfinished file, but after finish the
 * file belongs to the caller. Every public state change is synchronized.
 */
package cn.valtatro.teacher;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

final class TransferStore implements Closeable {
    /**
     * Upper bound on the size declared in begin: 128 MiB.
     */
    static final long MAX_BYTES = 128L * 1024 * 1024;
    /**
     * A full chunk of 32,768 bytes encodes to 43,692 Base64 characters, which fits the
     * 44,000-character check in append.
     */
    static final int CHUNK_BYTES = 32 * 1024;
    private final File directory;
    private String activeId;
    private Result active;
    private FileOutputStream output;
    private long expected;
    private long written;
    private int sequence;

    /**
     * The display name is sanitized, and the MIME type comes from the name's extension before the
     * declared type is used.
     */
    static final class Result {
        final File file;
        final String name;
        final String mime;
        final String action;

        Result(File file, String name, String mime, String action) {
            this.file = file;
            this.name = safeName(name);
            this.mime = mimeForFile(this.name, mime);
            this.action = action;
        }
    }

    TransferStore(File directory) throws IOException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法建立导出目录");
    }

    synchronized void begin(String id, String name, String mime,
            long size, String action) throws IOException {
        if (active != null) throw new IOException("请先完成上一个导出");
        if (!id.matches("[A-Za-z0-9_-]{1,80}") || size < 0 || size > MAX_BYTES)
            throw new IOException("导出大小或编号无效（上限 128 MB）");
        if (!"save".equals(action) && !"share".equals(action))
            throw new IOException("未知导出操作");
        // The UUID keeps the user-supplied name out of the path; that name lives only in the
        // Result.
        File file = new File(directory, UUID.randomUUID().toString());
        output = new FileOutputStream(file);
        active = new Result(file, safeName(name), safeMime(mime), action);
        activeId = id;
        expected = size;
        written = 0;
        sequence = 0;
    }

    /**
     * Example: with a declared size of 70,000, indexes 0 and 1 carry 32,768 bytes each and index 2
     * carries 4,464. A skipped index or one extra byte fails, and a failure leaves the export
     * active until abort or close.
     */
    synchronized void append(String id, int index, String data) throws IOException {
        check(id);
        if (index != sequence || data.length() > 44000)
            throw new IOException("导出数据顺序或块大小无效");
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException error) {
            throw new IOException("导出数据编码无效", error);
        }
        if (bytes.length > CHUNK_BYTES || written + bytes.length > expected)
            throw new IOException("导出数据超过声明大小");
        output.write(bytes);
        written += bytes.length;
        sequence++;
    }

    /**
     * Clears the state without deleting the file, which passes ownership to the caller. A short
     * export stays active.
     */
    synchronized Result finish(String id) throws IOException {
        check(id);
        if (written != expected) throw new IOException("导出数据尚未接收完整");
        output.close();
        Result result = active;
        active = null;
        activeId = null;
        output = null;
        return result;
    }

    /**
     * An unknown or mismatched id is ignored silently.
     */
    synchronized void abort(String id) throws IOException {
        if (active != null && activeId.equals(id)) close();
    }

    private void check(String id) throws IOException {
        if (active == null || !activeId.equals(id))
            throw new IOException("导出已失效，请重新导出");
    }

    /**
     * Deletes only the active, unfinished file; files already returned by finish are untouched.
     */
    @Override public synchronized void close() throws IOException {
        if (output != null) output.close();
        if (active != null && active.file.exists() && !active.file.delete())
            throw new IOException("无法清理未完成的导出");
        active = null;
        activeId = null;
        output = null;
    }

    /**
     * Example: "../a" becomes ".._a" and then "_a" once the leading dots are stripped. The byte
     * loop trims 180 CJK characters (540 UTF-8 bytes) to 60.
     */
    static String safeName(String value) {
        String name = value.substring(0, Math.min(value.length(), 180));
        if (!name.isEmpty() && Character.isHighSurrogate(name.charAt(name.length() - 1)))
            name = name.substring(0, name.length() - 1);
        name = name.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_")
                .replaceAll("^\\.+", "").trim();
        if (name.isEmpty()) name = "幻兽学院导出.bin";
        while (name.getBytes(StandardCharsets.UTF_8).length > 180)
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        return name;
    }

    /**
     * For example, "text/html; charset=utf-8" gives "text/html", and an empty string gives
     * application/octet-stream.
     */
    static String safeMime(String value) {
        String mime = value.split(";", 2)[0];
        return mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
                ? mime : "application/octet-stream";
    }

    /**
     * The extension wins over the fallback. A name with no dot is treated whole as the extension,
     * so a name of "PDF" gives application/pdf.
     */
    static String mimeForFile(String name, String fallback) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "csv": return "text/csv";
            case "doc": return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "jpeg":
            case "jpg": return "image/jpeg";
            case "json": return "application/json";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "txt": return "text/plain";
            case "xls": return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "zip": return "application/zip";
            default: return safeMime(fallback);
        }
    }
}
