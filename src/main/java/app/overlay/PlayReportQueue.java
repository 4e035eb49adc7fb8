/*
 * Keeps play reports in a file, one JSON object per line, and uploads them in batches. append
 * reads the whole file, adds one line and rewrites it, keeping only the newest 2000. upload takes
 * up to 30 lines from the head, posts them and, on success, removes them before trying the next
 * batch. lock is held only around file reads and writes, never during the POST, so appends can go
 * on while a batch is in flight. readLines and writeLines take no lock themselves, so callers hold
 * it.
 */
package app.overlay;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import app.logging.Logger;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class PlayReportQueue {
    public final File file;
    public final PlayerHelper client;
    public final Logger log;
    public final int maxLines;
    public final Object lock;
    public final int batchSize;

    public PlayReportQueue(File file, PlayerHelper client, Logger log) {
        this.file = file;
        this.client = client;
        this.log = log;

        this.maxLines = 2000;
        this.batchSize = 30;
        this.lock = new Object();
    }

    /**
     * Queues one play report: [json] is a single JSON object (`{`-prefixed, no newlines).
     * Drops the oldest queued reports past [maxLines].
     */
    public final void append(String json) throws IOException {
        // A newline would split one report into two queue lines.
        boolean valid = json.startsWith("{") && !StringsKt.contains(json, '\n', false);
        if (!valid) {
            throw new IllegalArgumentException("one JSON object per line".toString());
        }
        synchronized (this.lock) {
            File parentFile = this.file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }

            List updated = CollectionsKt.plus(readLines(), json);
            List lines = updated;

            int size = lines.size();
            int max = this.maxLines;
            // With 2000 lines already queued the new one makes 2001, and takeLast keeps the last
            // 2000, dropping the oldest report.
            writeLines((size > max ? CollectionsKt.takeLast(lines, max) : lines));
        }
    }

    /**
     * Uploads the queue to telemetry.php in batches. Stops at the first failure (a non-2xx
     * answer, a reply without "ok":true, or a network error); a batch stays in the queue if
     * its POST fails.
     */
    public final void upload(String baseUrl, String token) throws IOException {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(token, "token");
        if (baseUrl.length() == 0 || token.length() == 0) {
            return;
        }

        // Escapes the token as a JSON string, backslashes first so the backslashes added before
        // quotes are not doubled; a"b becomes "a\"b".
        String tokenStr = "\"" + StringsKt.replace(StringsKt.replace(token, "\\", "\\\\", false), "\"", "\\\"", false) + "\"";

        List batch;
        while (true) {
            synchronized (this.lock) {
                batch = CollectionsKt.take(readLines(), this.batchSize);
            }

            if (batch.isEmpty()) {
                return;
            }

            // Queued lines are embedded as they are, since each one is already a complete JSON
            // object.
            String body = "{\"token\":" + tokenStr + ",\"batch\":[" + CollectionsKt.joinToString(batch, ",", "", "", -1, "...", null) + "]}";
            boolean ok = false;
            try {
                HttpResponse resp = this.client.postWithRetry(StringsKt.trimEnd(baseUrl, '/') + "/player/telemetry.php", body);
                boolean success = true;
                if (!(200 <= resp.statusCode && resp.statusCode < 300)) {
                    success = false;
                }

                ok = success;
                if (success) {
                    // This is a plain substring test, so a reply spelled with a space, such as
                    // "ok": true, counts as a failure.
                    ok = StringsKt.contains(resp.text, "\"ok\":true", false);
                }
            } catch (IOException e) {
            }

            if (!ok) {
                break;
            }

            synchronized (this.lock) {
                List current = readLines();

                List remaining;
                // Drop the sent batch; fall back to removing its lines one by one if the queue changed meanwhile.
                if (CollectionsKt.take(current, batch.size()).equals(batch)) {
                    remaining = CollectionsKt.drop(current, batch.size());
                } else {
                    ArrayList kept = new ArrayList();
                    Iterator iterator = current.iterator();
                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        String line = (String) element;
                        // The fallback drops every queued line equal to any sent line, so an
                        // identical report appended meanwhile is removed too.
                        if (!CollectionsKt.toSet(batch).contains(line)) {
                            kept.add(element);
                        }
                    }

                    remaining = kept;
                }

                this.writeLines(remaining);
            }

            batch.size();
        }

        // Reached only after a failure; the count is the size of the unsent batch, not of the
        // whole queue.
        this.log.info("fi: " + batch.size() + " play report(s) kept for later");
    }

    public final List<String> readLines() throws FileNotFoundException {
        if (!file.isFile()) {
            return EmptyList.INSTANCE;
        } else {
            List lines = FilesKt.readLines(file, Charsets.UTF_8);
            ArrayList nonBlank = new ArrayList();
            Iterator iterator = lines.iterator();

            while (iterator.hasNext()) {
                Object element = iterator.next();
                String line = (String) element;
                if (!StringsKt.isBlank(line)) {
                    nonBlank.add(element);
                }
            }

            return nonBlank;
        }
    }

    public final void writeLines(List<String> lines) throws IOException {
        // Write to a temp file first, then swap it in.
        File temp = new File(this.file.getPath() + ".tmp");
        // A non-empty queue ends with a newline; an empty one writes an empty file.
        String text = lines.isEmpty() ? "" : CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null) + '\n';
        FilesKt.writeText(temp, text, Charsets.UTF_8);
        // If the rename fails, the text is copied straight into the file and the temp file is
        // removed.
        if (!temp.renameTo(this.file)) {
            FilesKt.writeText(this.file, FilesKt.readText(temp, Charsets.UTF_8), Charsets.UTF_8);
            temp.delete();
        }
    }
}
