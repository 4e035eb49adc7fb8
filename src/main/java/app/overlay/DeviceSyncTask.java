/*
 * Runs one of two background loops for a CommandProcessor, chosen by mode. Mode 0 reports finished
 * command results with device status and runs the commands the server returns. Any other mode
 * long-polls the server and wakes the mode 0 loop when a command is waiting. The loops share
 * processor.mWait as lock and monitor, the ready flag that the poll loop sets and the report loop
 * clears, and the stopped flag that ends both. Each loop keeps its own failure counter and backs
 * off after errors.
 */
package app.overlay;

import android.view.SurfaceView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DeviceSyncTask implements Runnable {
    public final int mode;
    public final CommandProcessor service;

    public DeviceSyncTask(CommandProcessor commandProcessor, int mode) {
        this.mode = mode;
        this.service = commandProcessor;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Reports finished command results and picks up new commands.
                CommandProcessor processor = this.service;
                Intrinsics.checkNotNullParameter(processor, "this$0");
                // Each pass sends one report, then waits for the computed delay or for an earlier
                // wake-up.
                while (!processor.stopped) {
                    long wait;
                    try {
                        ArrayList results;
                        // Results are copied under mWait into (requestId, status, result) triples,
                        // so the HTTP call works on a snapshot. At most 10 results that are
                        // neither done nor still pending go into one report.
                        synchronized (processor.mWait) {
                            Iterable values = processor.pendingMap.values();
                            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                            ArrayList unreported = new ArrayList<>();
                            for (Object element : values) {
                                CommandResult pendingResultInfo = (CommandResult) element;
                                if (!pendingResultInfo.done && !Intrinsics.areEqual(pendingResultInfo.status, "pending")) {
                                    unreported.add(element);
                                }
                            }
                            Iterable batch = CollectionsKt.take(unreported, 10);
                            results = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(batch, 10));
                            for (Object element : batch) {
                                CommandResult pendingResultInfo = (CommandResult) element;
                                results.add(new kotlin.Triple(Integer.valueOf(pendingResultInfo.requestId), pendingResultInfo.status, pendingResultInfo.result));
                            }
                        }
                        LinkedHashMap status = new LinkedHashMap<>();
                        status.put("app", "2.0.9");
                        status.put("app_code", 373);
                        status.put("player_state", "playing");
                        // Entries from fileStore are added last and replace the fixed app,
                        // app_code and player_state values when keys are equal.
                        status.putAll((Map) processor.fileStore.invoke());
                        String token = CommandProcessor.quote(processor.sessionKey);
                        Set entrySet = status.entrySet();
                        Intrinsics.checkNotNullExpressionValue(entrySet, "<get-entries>(...)");
                        String statusJson = CollectionsKt.joinToString(entrySet, ",", "", "", -1, "...", new JsonEncoder(processor, 0));
                        String resultsJson = CollectionsKt.joinToString(results, ",", "", "", -1, "...", new JsonEncoder(processor, 1));
                        PlayerHelper store = processor.store;
                        // The body is built by hand from the two JsonEncoder joins; trailing
                        // slashes on deviceId are dropped so that the path joins with a single
                        // slash.
                        String url = StringsKt.trimEnd(processor.deviceId, '/') + "/player/device-sync.php";
                        String body = "{\"token\":" + token + ",\"status\":{" + statusJson + "},\"results\":[" + resultsJson + "]}";
                        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
                        HttpResponse response = store.postWithRetry(url, body);
                        int code = response.statusCode;
                        // A 429 resets retries and waits 30 s without marking anything done, so
                        // the same results are sent again.
                        if (code == 429) {
                            processor.retries = 0;
                            wait = 30000L;
                        } else {
                            if (code != 200) {
                                // Any other non-200 code is thrown, and the catch below applies
                                // backoff.
                                throw new InputException("HTTP " + response.statusCode);
                            }
                            processor.retries = 0;
                            // A result is marked done only if its status and result still equal
                            // the snapshot that was sent. One that changed during the request
                            // stays unreported and goes out on the next pass. save runs under the
                            // same lock.
                            synchronized (processor.mWait) {
                                for (Object element : results) {
                                    kotlin.Triple result = (kotlin.Triple) element;
                                    CommandResult pendingResultInfo = (CommandResult) processor.pendingMap.get(result.getFirst());
                                    if (pendingResultInfo != null && Intrinsics.areEqual(pendingResultInfo.status, result.getSecond()) && Intrinsics.areEqual(pendingResultInfo.result, result.getThird())) {
                                        pendingResultInfo.done = true;
                                    }
                                }
                                processor.save();
                            }
                            for (Object element : results) {
                                kotlin.Triple result = (kotlin.Triple) element;
                                // Once a done result carrying app_restarting is acknowledged,
                                // TaskRunner2 variant 5 is posted to the video overlay's
                                // container. Only the first such result acts, and a failure there
                                // is logged without ending the loop.
                                if (Intrinsics.areEqual(result.getSecond(), "done") && Intrinsics.areEqual(result.getThird(), "app_restarting")) {
                                    processor.logger.log("cmd: app_restarting reported, restarting the app");
                                    try {
                                        VideoOverlay videoOverlay = processor.videoOverlay;
                                        TaskRunner2 task = new TaskRunner2(5, videoOverlay);
                                        ((SurfaceView) videoOverlay.container).post(task);
                                    } catch (Throwable t) {
                                        processor.logger.log("cmd: restart failed: " + t);
                                    }
                                    break;
                                }
                            }
                            String responseBody = response.text;
                            Intrinsics.checkNotNullParameter(responseBody, "s");
                            // The reply must be a single JSON value followed only by whitespace.
                            // Trailing data throws and counts as a failure, even though results
                            // were already marked done above.
                            JsonParser jsonParser = new JsonParser(responseBody);
                            jsonParser.skipWhitespace();
                            Serializable root = jsonParser.readValue();
                            jsonParser.skipWhitespace();
                            if (jsonParser.pos < responseBody.length()) {
                                throw new IllegalArgumentException("trailing data at " + jsonParser.pos);
                            }
                            Map rootMap = root instanceof Map ? (Map) root : null;
                            // poll_seconds may be a number, a numeric string or a boolean (true
                            // counts as 1); anything else leaves 0.
                            Object rawPoll = rootMap != null ? rootMap.get("poll_seconds") : null;
                            double sec = 0.0d;
                            if (rawPoll instanceof Double) {
                                sec = ((Number) rawPoll).doubleValue();
                            } else if (rawPoll instanceof String) {
                                Double doubleOrNull = StringsKt.toDoubleOrNull((String) rawPoll);
                                if (doubleOrNull != null) {
                                    sec = doubleOrNull;
                                }
                            } else if (rawPoll instanceof Boolean) {
                                sec = ((Boolean) rawPoll).booleanValue() ? 1.0d : 0.0d;
                            }
                            // Seconds are truncated to an int before scaling, and the wait never
                            // drops below 15000 ms: 45 gives 45000, 20.7 gives 20000, and 5 or a
                            // missing value give 15000.
                            wait = Math.max(15000L, (int) sec * 1000L);
                            Object rawCmds = rootMap != null ? rootMap.get("commands") : null;
                            // commands must be a JSON array, whose elements are wrapped in
                            // JsonValue and handled in order; any other shape runs no commands.
                            Iterable items = rawCmds instanceof List ? (List) rawCmds : null;
                            List commands;
                            if (items != null) {
                                ArrayList mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                                for (Object item : items) {
                                    mapped.add(new JsonValue(item));
                                }
                                commands = mapped;
                            } else {
                                commands = CollectionsKt.emptyList();
                            }
                            for (Object command : commands) {
                                processor.handleCommand((JsonValue) command);
                            }
                        }
                    } catch (Throwable e) {
                        // retries keeps counting until a success or a 429 resets it.
                        int failures = ++processor.retries;
                        processor.logger.log("cmd: report failed (" + failures + "): " + e);
                        if (e instanceof IOException) {
                            // I/O errors pick a backoffMs entry by retry count: the first failure
                            // uses index 0, and the sixth and later use index 5.
                            wait = CommandProcessor.backoffMs[Math.min(Math.max(processor.retries, 1), 6) - 1];
                        } else {
                            // Other errors double from 15000 ms: retries 1 to 4 give 30000, 60000,
                            // 120000 and 240000 ms, and from 5 on the 300000 ms cap applies.
                            wait = Math.min(300000L, 15000L << Math.min(processor.retries, 5));
                        }
                    }
                    synchronized (processor.mWait) {
                        // lastValue marks when this wait began, in getCurrentTime's clock, so a
                        // wake-up can measure how long it has already waited.
                        processor.lastValue = ((Number) processor.getCurrentTime.invoke()).longValue();
                        long deadline = System.currentTimeMillis() + wait;
                        try {
                            while (!processor.stopped) {
                                if (processor.ready) {
                                    // A wake-up still keeps the minimum gap since the last report.
                                    processor.ready = false;
                                    // If mWake were 5000 and the wake came 2000 ms in, 3000 ms
                                    // more would be waited; if that time has already passed, the
                                    // loop reports at once.
                                    long remaining = processor.mWake - (((Number) processor.getCurrentTime.invoke()).longValue() - processor.lastValue);
                                    if (remaining > 0L) {
                                        processor.mWait.wait(remaining);
                                    }
                                    break;
                                }
                                // wait can return early on notifyAll or spuriously, so the time
                                // left to the deadline is recomputed each turn. An interrupt ends
                                // the wait, and the outer loop then checks stopped again.
                                long left = deadline - System.currentTimeMillis();
                                if (left <= 0L) {
                                    break;
                                }
                                processor.mWait.wait(left);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return;
            }
            default: {
                // Long-polls the server and wakes the report loop when asked to.
                CommandProcessor processor = this.service;
                Intrinsics.checkNotNullParameter(processor, "this$0");
                try {
                    // The first long-poll is held back 20 s, and an interrupt during that sleep
                    // ends this loop before any request.
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    return;
                }
                while (!processor.stopped) {
                    long delay;
                    try {
                        // Sends only the quoted session key, to device-wait.php under the same
                        // base URL.
                        HttpResponse response = processor.store.requestWithRetry(StringsKt.trimEnd(processor.deviceId, '/') + "/player/device-wait.php",
                                "{\"token\":" + CommandProcessor.quote(processor.sessionKey) + "}");
                        if (response.statusCode != 200) {
                            throw new InputException("HTTP " + response.statusCode);
                        }
                        String responseBody = response.text;
                        Intrinsics.checkNotNullParameter(responseBody, "s");
                        JsonParser jsonParser = new JsonParser(responseBody);
                        jsonParser.skipWhitespace();
                        Serializable root = jsonParser.readValue();
                        jsonParser.skipWhitespace();
                        if (jsonParser.pos < responseBody.length()) {
                            throw new IllegalArgumentException("trailing data at " + jsonParser.pos);
                        }
                        // waitFailures resets only after a 200 reply that parses completely.
                        processor.waitFailures = 0;
                        Map rootMap = root instanceof Map ? (Map) root : null;
                        Object waiting = rootMap != null ? rootMap.get("waiting") : null;
                        // waiting counts as true when it is boolean true, a non-zero number, or
                        // the string "true" or "1". Then ready is set under mWait, and notifyAll
                        // wakes the report loop.
                        if (waiting instanceof Boolean ? ((Boolean) waiting).booleanValue()
                                : waiting instanceof Double ? !Intrinsics.areEqual((Double) waiting, 0.0)
                                : waiting instanceof String && (Intrinsics.areEqual(waiting, "true") || Intrinsics.areEqual(waiting, "1"))) {
                            synchronized (processor.mWait) {
                                processor.ready = true;
                                processor.mWait.notifyAll();
                            }
                        }
                        Object rawRetry = rootMap != null ? rootMap.get("retry_seconds") : null;
                        // retry_seconds defaults to 60 when absent and is read like poll_seconds.
                        // The delay is truncated to whole seconds with a 300 ms floor, so 0 or
                        // false give 300 ms and a missing value gives 60000 ms.
                        double sec = 60;
                        if (rawRetry instanceof Double) {
                            sec = ((Number) rawRetry).doubleValue();
                        } else if (rawRetry instanceof String) {
                            Double doubleOrNull = StringsKt.toDoubleOrNull((String) rawRetry);
                            if (doubleOrNull != null) {
                                sec = doubleOrNull;
                            }
                        } else if (rawRetry instanceof Boolean) {
                            sec = ((Boolean) rawRetry).booleanValue() ? 1.0d : 0.0d;
                        }
                        delay = Math.max(300L, (int) sec * 1000L);
                    } catch (Throwable e) {
                        processor.waitFailures++;
                        processor.logger.log("cmd: push wait failed (" + processor.waitFailures + "): " + e);
                        // Failed polls back off from 15000 ms: failures 1, 2 and 3 give 15000,
                        // 30000 and 60000 ms, and from the fourth on 120000 ms, below the 300000
                        // ms cap.
                        delay = Math.min(300000L, 15000L << Math.min(processor.waitFailures - 1, 3));
                    }
                    try {
                        // An interrupt during this sleep ends the loop; otherwise the next poll
                        // starts once stopped is checked.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return;
            }
        }
    }
}
