/*
 * Runs one of several jobs on whatever thread executes it; taskId picks the branch, and target is
 * cast to the type that branch needs, so a mismatched pair fails with a ClassCastException. Cases
 * 1, 2 and 4 are loops: they poll a live endpoint, sample frame latency through dumpsys and check
 * for package updates, pausing between rounds until their stop or running flag changes or an
 * exception ends them. The other cases are one-shot steps: finishing a BleSetup join, completing a
 * handoff return, starting activities, or running a wrapped Runnable at background priority.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import no.noviera.player.MainActivity;
import no.noviera.player.RestartActivity;
import no.noviera.player.UpdateNoticeActivity;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.io.TextStreamsKt;

/// Kjører én av flere bakgrunnsjobber; taskId velger hvilken.
public final class TaskRunner2 implements Runnable {

   /**
    * 0 to 7 select their own branches; any other value runs the update-notice branch.
    */
   public final int taskId;
   public final Object target;

   public TaskRunner2(int taskId, Object target) {
      this.taskId = taskId;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.taskId) {
         case 0: {
            // First element is the joined network name, used in both the status and the log line.
            kotlin.Pair config = (kotlin.Pair) this.target;
            Intrinsics.checkNotNullParameter(config, "$cfg");
            BleSetup.joining = false;
            BleSetup instance = BleSetup.INSTANCE;
            String network = (String) config.getFirst();
            instance.publishStatus("ok", null, network);
            BleSetup.logger.invoke("ble: joined " + network + " ip " + instance.localIpAddress());
            // Both fields come from one uptime read: holdUntil is 600000 ms, ten minutes, after
            // joinedAt.
            BleSetup.holdUntil = (BleSetup.joinedAt = SystemClock.uptimeMillis()) + 600000L;
            return;
         }
         case 1: {
            SessionWorker poller = (SessionWorker) this.target;
            Intrinsics.checkNotNullParameter(poller, "this$0");
            // Each round makes at most one request, then waits waitMs on poller.lock; the loop
            // ends once stopped is seen true.
            while (!poller.stopped) {
               LiveEndpoint endpoint = (LiveEndpoint) poller.onEvent.invoke();
               long waitMs;
               // No endpoint yet: check again after 5 s without a request.
               if (endpoint == null) {
                  waitMs = 5000L;
               } else {
                  poller.store.setCurrent(endpoint.key());
                  try {
                     // Trailing '/' characters are trimmed from label; the store's entries are
                     // sorted and joined with commas, and limit -1 cuts none off.
                     String url = StringsKt.trimEnd(poller.label, '/') + endpoint.path + "?have=" + CollectionsKt.joinToString(CollectionsKt.sortedWith(((Map) poller.store.entries)
                             .entrySet(), new SortComparator(1)), ",", "", "", -1, "...", Formatters.ENTRY);
                     HttpFetcher http = poller.connection;
                     kotlin.Pair[] headers = new kotlin.Pair[2];
                     String token = poller.token;
                     headers[0] = new kotlin.Pair("X-Sample-Token", token);
                     headers[1] = new kotlin.Pair("Accept", "application/json");
                     FetchResponse response = http.fetch(url, MapsKt.mapOf(headers));
                     // Every answered fetch and its body bytes are counted, whatever the status.
                     poller.fetches += 1L;
                     long received = poller.bytes;
                     byte[] body = response.body;
                     poller.bytes = received + body.length;
                     int status = response.status;
                     // 200 carries new data, 304 means nothing changed, any other status counts as
                     // a failure with backoff.
                     if (status != 200) {
                        if (status != 304) {
                           int failures = poller.retryCount + 1;
                           poller.retryCount = failures;
                           // Only the first failure in a row and every tenth are reported, so a
                           // long outage does not repeat the message each round.
                           if (failures == 1 || failures % 10 == 0) {
                              poller.onDone.invoke("live: answer " + status);
                           }
                           int count = poller.retryCount;
                           // Backoff doubles from 2 s: failure 1 waits 2000 ms, failure 3 waits
                           // 8000, and 6 or more would be 64000 but are capped at 60000.
                           waitMs = count <= 0 ? 0L : Math.min(60000L, 1000L << Math.min(count, 6));
                        } else {
                           poller.retryCount = 0;
                           // A 304 resets the failure run and marks the store fresh at the current
                           // clock time; the next request follows the endpoint's interval.
                           poller.store.markFresh(((Number) poller.clock.invoke()).longValue());
                           waitMs = endpoint.intervalMs;
                        }
                     } else {
                        poller.retryCount = 0;
                        poller.changes += 1;
                        Long next = poller.store.update(new String(body, Charsets.UTF_8), ((Number) poller.clock.invoke()).longValue());
                        // The store may return its own next delay; either way it is clamped to 1
                        // s–10 min, so 300 becomes 1000.
                        waitMs = RangesKt.coerceIn(next != null ? next.longValue() : endpoint.intervalMs, 1000L, 600000L);
                     }
                  } catch (Throwable e) {
                     // Exceptions from the request or the store follow the same count, report and
                     // backoff rule as a bad status.
                     int failures = poller.retryCount + 1;
                     poller.retryCount = failures;
                     if (failures == 1 || failures % 10 == 0) {
                        poller.onDone.invoke("live: not reached (" + e + ")");
                     }
                     int count = poller.retryCount;
                     waitMs = count <= 0 ? 0L : Math.min(60000L, 1000L << Math.min(count, 6));
                  }
               }
               synchronized (poller.lock) {
                  // stopped is rechecked under the lock, so a stop made during the fetch skips the
                  // wait; a notify on poller.lock ends a wait early.
                  if (!poller.stopped) {
                     try {
                        poller.lock.wait(waitMs);
                     } catch (InterruptedException e) {
                        // avbrutt venting: stopp-flagget sjekkes på nytt
                     }
                  }
               }
            }
            return;
         }
         case 2: {
            ProcessHolder sampler = (ProcessHolder) this.target;
            Intrinsics.checkNotNullParameter(sampler, "this$0");
            // Each stored sample gets a sequence number one higher than the one before.
            long sequence = 0L;
            try {
               while (sampler.running.get()) {
                  // Each round runs SurfaceFlinger latency output for one fixed SurfaceView layer
                  // name, with stderr merged into stdout.
                  Process process = new ProcessBuilder("/system/bin/dumpsys",
                          "SurfaceFlinger", "--latency",
                          "SurfaceView - com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.MainActivity#0")
                          .redirectErrorStream(true).start();
                  // Kept in the field so the finally block can destroy a process still running
                  // when an exception leaves the loop.
                  sampler.process = process;
                  // An unfinished run yields a sample with no frames and the fixed codes, and the
                  // process is then killed.
                  if (!SystemUtils.waitForExit(process, TimeUnit.MILLISECONDS)) {
                     sampler.state.set(new NativeProbeSample(sequence += 1L, 0L, 0L, 0L, 2, 16290));
                     SystemUtils.killProcess(process);
                  } else {
                     InputStream inputStream = process.getInputStream();
                     Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                     Charset charset = Charsets.UTF_8;
                     InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
                     BufferedReader reader = new BufferedReader(streamReader, 8192);
                     String output;
                     try {
                        // All output is read as UTF-8; the reader is closed on both paths and a
                        // read error is rethrown.
                        output = TextStreamsKt.readText(reader);
                     } catch (Throwable e) {
                        CloseableKt.closeFinally(reader, e);
                        throw e;
                     }
                     CloseableKt.closeFinally(reader, null);
                     List frames;
                     // Output is parsed only on exit status 0; otherwise the sample carries an
                     // empty frame list.
                     if (process.exitValue() == 0) {
                        frames = PlayerUtils.parseLatency(output);
                     } else {
                        frames = CollectionsKt.emptyList();
                     }
                     // The last parsed value, or 0 when there is none, goes into the sample; the
                     // four counters are always 0.
                     Long last = (Long) CollectionsKt.lastOrNull(frames);
                     long lastValue = last != null ? last.longValue() : 0L;
                     List counters = CollectionsKt.listOf(new Long[]{0L, 0L, 0L, 0L});
                     sampler.state.set(new NativeProbeSample(sequence += 1L, lastValue, 0L, 0L, 0L, 0L, 1, -1, 0,
                             (int) ((Number) counters.get(0)).longValue(),
                             ((Number) counters.get(1)).longValue(),
                             ((Number) counters.get(2)).longValue(),
                             ((Number) counters.get(3)).longValue(), frames));
                  }
                  // Cleared before the 400 ms pause between rounds.
                  sampler.process = null;
                  Thread.sleep(400L);
               }
            } catch (Exception e) {
               // Any exception, including an interrupted sleep, ends the loop with one final error
               // sample.
               sampler.state.set(new NativeProbeSample(sequence + 1L, 0L, 0L, 0L, 3, 16310));
            } finally {
               // Runs on every exit path and destroys a process left running.
               Process active = sampler.process;
               if (active != null) {
                  active.destroy();
               }
               sampler.process = null;
            }
            return;
         }
         case 3: {
            NativeYoutubeHandoff watcher = (NativeYoutubeHandoff) this.target;
            Intrinsics.checkNotNullParameter(watcher, "this$0");
            // Counts the return and clears awaiting before completeReturn runs with the
            // explicit_return reason.
            watcher.returnCount += 1L;
            watcher.awaiting = false;
            watcher.completeReturn("explicit_return", true);
            return;
         }
         case 4: {
            LiveUpdater checker = (LiveUpdater) this.target;
            Intrinsics.checkNotNullParameter(checker, "this$0");
            // Each round checks once, works out a wait, then waits on checker.lock until stopped,
            // woken or timed out.
            while (!checker.stopped) {
               long waitMs = checker.intervalMs;
               try {
                  long startedAt = ((Number) checker.clock.invoke()).longValue();
                  long lastFull = checker.lastFullCheck;
                  boolean full;
                  // A full check runs on the first round, while lastFullCheck still holds the
                  // Long.MIN_VALUE sentinel, and again once fullCheckIntervalMs has passed since
                  // the last one.
                  if (lastFull != Long.MIN_VALUE && startedAt - lastFull < checker.fullCheckIntervalMs) {
                     full = false;
                  } else {
                     full = true;
                  }
                  kotlin.Pair result = checker.syncer.refreshPackages(checker.source, full);
                  PrimaryEntryHolder pkg = (PrimaryEntryHolder) result.getFirst();
                  boolean isNew = (Boolean) result.getSecond();
                  if (checker.syncer.lastResult instanceof StoppedState) {
                     checker.stateCallback.invoke();
                  }
                  // Updated only after refreshPackages returns, so a full check that throws is
                  // tried again next round.
                  if (full) {
                     checker.lastFullCheck = startedAt;
                  }
                  if (checker.syncer.isBlocked()) {
                     // A failing changeCallback is ignored so the rest of the round still runs.
                     try {
                        checker.changeCallback.invoke();
                     } catch (Throwable e) {
                        // feil i tilbakekallet ignoreres
                     }
                  }
                  long elapsed = ((Number) checker.clock.invoke()).longValue() - startedAt;
                  // Rounds taking 2 s or more are logged with their duration and whether the check
                  // was full.
                  if (elapsed >= 2000L) {
                     checker.log.b("nvf: slow check " + elapsed + " ms (others=" + full + ")");
                  }
                  if (pkg != null) {
                     if (checker.syncer.pendingCount > 0) {
                        checker.log.b("nvf: repaired " + checker.syncer.pendingCount + " picture(s) from the server");
                     }
                     if (isNew) {
                        checker.log.b("nvf: new package v" + pkg.manifest().version() + " "
                                + CollectionsKt.joinToString(pkg.files.keySet(), ",", "", "", -1, "...", null));
                        checker.listener.invoke(pkg);
                     }
                     // A numeric "until" is read as seconds on the clock's scale divided by 1000
                     // and can shorten the wait to one second past that moment, never below 1 s;
                     // until 30 s ahead with a 60000 ms interval gives about 31000.
                     JsonValue json = pkg.manifest().json;
                     Number until;
                     if (json.get("until").isNumber()) {
                        until = (long) json.get("until").asLong(0L);
                     } else {
                        until = null;
                     }
                     if (until != null) {
                        waitMs = Math.min(waitMs,
                                Math.max(until.longValue() * 1000L - ((Number) checker.clock.invoke()).longValue()
                                        + 1000L, 1000L));
                     }
                  }
               } catch (Throwable e) {
                  checker.log.b("nvf: check failed: " + e);
               }
               // The 1 s floor holds even when intervalMs is smaller.
               if (waitMs < 1000L) {
                  waitMs = 1000L;
               }
               checker.nextWaitMs = waitMs;
               long wait = checker.nextWaitMs;
               synchronized (checker.lock) {
                  // Waits against a wall-clock deadline in a loop, so wakeups without stopped or
                  // wakeRequested go back to waiting for the remaining time.
                  long deadline = System.currentTimeMillis() + wait;
                  while (!checker.stopped && !checker.wakeRequested) {
                     long remaining = deadline - System.currentTimeMillis();
                     if (remaining <= 0L) {
                        break;
                     }
                     try {
                        checker.lock.wait(remaining);
                     } catch (InterruptedException e) {
                        // An interrupt is rethrown unchecked and ends this run.
                        throw sneakyThrow(e);
                     }
                  }
                  // Cleared under the lock so one wake request yields one early round.
                  checker.wakeRequested = false;
               }
            }
            return;
         }
         case 5: {
            VideoOverlay handler = (VideoOverlay) this.target;
            Intrinsics.checkNotNullParameter(handler, "this$0");
            // The players field serves as the log here; the container view's context starts the
            // activity.
            StringLambda log = (StringLambda) handler.players;
            try {
               Context context = ((SurfaceView) handler.container).getContext();
               // FLAG_ACTIVITY_NEW_TASK is what a view's context needs to start an
               // activity. The pid goes along as player_pid.
               context.startActivity(new Intent(context, RestartActivity.class)
                       .putExtra("player_pid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
               log.b("cmd: restart_app: RestartActivity started");
            } catch (Throwable e) {
               // Failures are logged by exception class name only.
               log.b("cmd: restart_app failed: ".concat(e.getClass().getSimpleName()));
            }
            return;
         }
         case 6: {
            int stable = RestartActivity.stable;
            RestartActivity activity = (RestartActivity) this.target;
            Intrinsics.checkNotNullParameter(activity, "this$0");
            // The flags are NEW_TASK and CLEAR_TASK, so MainActivity starts in a fresh task.
            // SystemLogTask(3) kills this process 1500 ms later on the main thread.
            activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
            new Handler(Looper.getMainLooper()).postDelayed(new SystemLogTask(3), 1500L);
            return;
         }
         case 7:
            // 10 is the platform's background thread priority; it applies to this thread, on which
            // the wrapped Runnable then runs.
            android.os.Process.setThreadPriority(10);
            ((Runnable) this.target).run();
            return;
         default: {
            UpdateNoticeActivity activity = (UpdateNoticeActivity) this.target;
            int stable = UpdateNoticeActivity.stable;
            Intrinsics.checkNotNullParameter(activity, "this$0");
            // The leaving flag lets this run at most once per activity, and an activity already
            // finishing is left alone.
            if (!activity.leaving && !activity.isFinishing()) {
               activity.leaving = true;
               PlayerUtils.updateNoticeShown = false;
               try {
                  // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking
                  // a new one; finish still runs if the start throws.
                  activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
               } catch (Exception e) {
                  // oppstart feilet; aktiviteten lukkes likevel
               }
               activity.finish();
            }
            return;
         }
      }
   }

   // Kaster et kontrollert unntak videre uten å deklarere det
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred at the call site and the cast is erased at runtime, so the original checked
      // exception leaves unchanged; the method never returns, and its return type only lets the
      // caller write throw sneakyThrow(e).
      throw (T) thrown;
   }
}
