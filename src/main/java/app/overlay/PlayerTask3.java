package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.noviera.player.MainActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.internal.ProgressionUtilKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.jvm.functions.Function1;

/**
 * Single callback whose kind picks the branch in b; target and payload must be the types that
 * branch casts them to, or a ClassCastException follows.
 */
public final class PlayerTask3 extends kotlin.jvm.internal.Lambda implements Function1 {
    public final int kind;
    public final Object target;
    public final Object payload;

    public PlayerTask3(Object target, Object payload, int kind) {
        super(1);
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // obj is an index into the payload list; an index outside the list throws instead
                // of updating the header.
                int intValue = ((Number) obj).intValue();
                OverlayUi.updateHeader((LinearLayout) this.target, ((MenuItem2) ((List) this.payload).get(intValue)).label, ((MenuItem2) ((List) this.payload).get(intValue)).icon);
                return Unit.INSTANCE;
            case 1:
                int intValue2 = ((Number) obj).intValue();
                // Choice 0 schedules 0L, 1 schedules one hour ahead (3600000 ms), 2 parses a wake
                // time, and any other value dismisses with both flags true and schedules nothing.
                if (intValue2 == 0) {
                    OverlayMenu overlayMenu = (OverlayMenu) this.target;
                    overlayMenu.dismiss(false, false);
                    overlayMenu.config.schedule(0L);
                } else if (intValue2 == 1) {
                    ((OverlayMenu) this.target).dismiss(false, false);
                    ((OverlayMenu) this.target).config.schedule(Long.valueOf(System.currentTimeMillis() + 3600000));
                } else if (intValue2 != 2) {
                    ((OverlayMenu) this.target).dismiss(true, true);
                } else {
                    ((OverlayMenu) this.target).dismiss(false, false);
                    String str = (String) this.payload;
                    Intrinsics.checkNotNullExpressionValue(str, "$wake");
                    // Group 1 is one or two hour digits and group 2 is exactly two minute digits,
                    // so "7:05" and "07:05" match but "7:5" does not.
                    Regex holder = new Regex("^(\\d{1,2}):(\\d{2})$");
                    MatchResult find = holder.find(StringsKt.trim((CharSequence) str).toString(), 0);
                    String obj3 = find != null ? find.getGroupValues().get(1) : null;
                    Integer parseIntOrNull = obj3 != null ? StringsKt.toIntOrNull(obj3) : null;
                    // With no match or an unparsable hour the hour is 7, and the minute below
                    // falls back to 0, giving 07:00.
                    int coerceIn = parseIntOrNull != null ? RangesKt.coerceIn(parseIntOrNull.intValue(), 0, 23) : 7;
                    String obj4 = find != null ? find.getGroupValues().get(2) : null;
                    Integer parseIntOrNull2 = obj4 != null ? StringsKt.toIntOrNull(obj4) : null;
                    int parseInt = parseIntOrNull2 != null ? RangesKt.coerceIn(parseIntOrNull2.intValue(), 0, 59) : 0;
                    Calendar instance = Calendar.getInstance();
                    long timeInMillis = instance.getTimeInMillis();
                    instance.set(Calendar.HOUR_OF_DAY, coerceIn);
                    instance.set(Calendar.MINUTE, parseInt);
                    instance.set(Calendar.SECOND, 0);
                    instance.set(Calendar.MILLISECOND, 0);
                    // A target no more than a minute ahead moves to the next day. At 07:00:30,
                    // "7:01" gives 07:01:00, only 30 s away, so tomorrow's 07:01 is scheduled.
                    if (instance.getTimeInMillis() <= timeInMillis + 60000) {
                        instance.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    ((OverlayMenu) this.target).config.schedule(Long.valueOf(instance.getTimeInMillis()));
                }
                return Unit.INSTANCE;
            case 2:
                int intValue3 = ((Number) obj).intValue();
                boolean z;
                boolean z2 = true;
                if (!((MainActivity) this.target).setOverlayProgress) {
                    ((MainActivity) this.target).setOverlayProgress = true;
                }
                // A finishing or destroyed activity gets no check, but the bitmap is still
                // recycled so it is not left holding pixels.
                if (((MainActivity) this.target).isFinishing() || ((MainActivity) this.target).isDestroyed()) {
                    ((Bitmap) this.payload).recycle();
                    return Unit.INSTANCE;
                }
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // The setting is in seconds; multiplying by 1000 gives the frozen threshold in
                // milliseconds used by every comparison below.
                long channelChangeMillis = MainActivity.channelChangeMillis("frozen_seconds", 40, 20, 600) * 1000L;
                // A nonzero obj means the pixels are not read; the bitmap is recycled and only the
                // full-HD path is checked, with no hash.
                if (intValue3 != 0) {
                    ((Bitmap) this.payload).recycle();
                    MainActivity mainActivity2 = (MainActivity) this.target;
                    if (mainActivity2.fullHdFrame != null) {
                        if (mainActivity2.onTurnDone) {
                            String checkFrame = mainActivity2.adHelper.checkFrame(elapsedRealtime, null, true, channelChangeMillis);
                            if (checkFrame != null) {
                                ((MainActivity) this.target).offlineFallbackShown(checkFrame, false);
                            }
                        }
                    }
                } else {
                    // 14400 = 160 x 90, one int per pixel, read with a row stride of 160.
                    int[] iArr = new int[14400];
                    ((Bitmap) this.payload).getPixels(iArr, 0, 160, 0, 0, 160, 90);
                    ((Bitmap) this.payload).recycle();
                    // Hash every 7th pixel of the 160x90 thumbnail
                    int lastStepIndex = ProgressionUtilKt.getProgressionLastElement(0, 14399, 7);
                    // Rolling hash seed; each sampled pixel is folded in as hash * 31 + pixel, and
                    // long overflow just wraps.
                    long j2 = 1125899906842597L;
                    if (lastStepIndex >= 0) {
                        int i = 0;
                        while (true) {
                            j2 = (j2 * 31) + ((long) iArr[i]);
                            if (i == lastStepIndex) {
                                break;
                            }
                            i += 7;
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    MainActivity mainActivity3 = (MainActivity) this.target;
                    if (mainActivity3.fullHdFrame != null) {
                        Long l2 = (Long) mainActivity3.adHelper.cacheDir;
                        if (l2 != null) {
                            // Shifts the wall-clock time back by the time elapsed since the stored
                            // elapsedRealtime stamp, so both refer to that earlier moment.
                            currentTimeMillis -= elapsedRealtime - l2.longValue();
                        }
                        MainActivity mainActivity4 = (MainActivity) this.target;
                        // The list is read under its own lock; z is true when any entry is later
                        // than the shifted time.
                        synchronized (mainActivity4.loadUrl) {
                            Iterator it = mainActivity4.loadUrl.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    if (((Number) it.next()).longValue() > currentTimeMillis) {
                                        z = true;
                                        break;
                                    }
                                } else {
                                    z = false;
                                    break;
                                }
                            }
                        }
                        // z2 becomes false only when no entry is later and buildChannelItem is
                        // under 3/4 of the threshold ahead. A 40000 ms threshold gives 30000 ms.
                        if (!z && ((MainActivity) this.target).buildChannelItem - currentTimeMillis < 3 * channelChangeMillis / 4) {
                            z2 = false;
                        }
                        String checkFrame = ((MainActivity) this.target).adHelper.checkFrame(elapsedRealtime, Long.valueOf(j2), z2, channelChangeMillis);
                        if (checkFrame != null) {
                            ((MainActivity) this.target).offlineFallbackShown(checkFrame, false);
                        }
                    } else {
                        // Without a full-HD frame, freezing is judged by comparing this hash with
                        // the last one kept in hasNetwork.
                        NativeYoutubeRegionSession nativeYoutubeRegionSession = mainActivity3.openConnection;
                        // While the session is active the hash and time are only recorded, never
                        // reported. A new hash also becomes the baseline in the last branch.
                        if (nativeYoutubeRegionSession != null && nativeYoutubeRegionSession.active) {
                            ((MainActivity) this.target).hasNetwork = j2;
                            ((MainActivity) this.target).openFilmMenu = currentTimeMillis;
                        } else if (j2 == mainActivity3.hasNetwork && mainActivity3.openFilmMenu != 0) {
                            long channelChangeMillis2 = MainActivity.channelChangeMillis("frozen_seconds", 40, 20, 600) * 1000L;
                            // Recent page drawing (under 5/8 of the threshold, 25000 ms for 40000
                            // ms) resets the baseline instead of counting toward a freeze.
                            if (PlayerConfig.getSection("watchdog").optBoolean("page_drawing", true) && ((MainActivity) this.target).frameAtMillis > 0 && currentTimeMillis - ((MainActivity) this.target).frameAtMillis < (5 * channelChangeMillis2) / 8) {
                                ((MainActivity) this.target).openFilmMenu = currentTimeMillis;
                            } else {
                                MainActivity mainActivity5 = (MainActivity) this.target;
                                long j3 = currentTimeMillis - mainActivity5.openFilmMenu;
                                int i2 = 0;
                                synchronized (mainActivity5.loadUrl) {
                                    ArrayList arrayList = mainActivity5.loadUrl;
                                    // Counts entries later than the baseline. The count can only
                                    // go negative through int overflow, and that path ends in a
                                    // throw.
                                    if (!(arrayList instanceof Collection) || !arrayList.isEmpty()) {
                                        for (Number l3 : (ArrayList<Number>) arrayList) {
                                            if (l3.longValue() > mainActivity5.openFilmMenu) {
                                                i2++;
                                                if (i2 < 0) {
                                                    CollectionsKt.throwIndexOverflow();
                                                    throw null;
                                                }
                                            }
                                        }
                                    }
                                }
                                // "picture_frozen" is reported only when the same hash has lasted
                                // at least the threshold and either an entry is later than the
                                // baseline or buildChannelItem is 3/4 of the threshold past it.
                                if (j3 >= channelChangeMillis2 && (i2 >= 1 || ((MainActivity) this.target).buildChannelItem - ((MainActivity) this.target).openFilmMenu >= (3 * channelChangeMillis2) / 4)) {
                                    ((MainActivity) this.target).offlineFallbackShown("picture_frozen", false);
                                }
                            }
                        } else {
                            ((MainActivity) this.target).hasNetwork = j2;
                            ((MainActivity) this.target).openFilmMenu = currentTimeMillis;
                        }
                    }
                }
                return Unit.INSTANCE;
            case 3:
                return ((TextFormatter) this.target).format(obj, (String) this.payload);
            default:
                // A failure anywhere in building the playlist is logged, and the view keeps its
                // current scene.
                PrimaryEntryHolder set = (PrimaryEntryHolder) obj;
                Intrinsics.checkNotNullParameter(set, "set");
                try {
                    Context context = ((FilmPlayerView) this.target).getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                    ScenePlaylist builder = new ScenePlaylist(context, (TemplateParams) this.payload, new StringLambda((FilmPlayerView) this.target, 9), new TemplateProvider(set));
                    builder.reload();
                    // An empty playlist is dropped, so pendingScene is only replaced by one that
                    // has units.
                    if (builder.units.size() > 0) {
                        ((FilmPlayerView) this.target).pendingScene = builder;
                        FilmPlayerView.applyBarTag((FilmPlayerView) this.target, set.getPrimaryValue().getText());
                        ((FilmPlayerView) this.target).postInvalidate();
                    }
                } catch (Throwable th) {
                    ((FilmPlayerView) this.target).logLine("nvf: the new package was not used: " + th);
                }
                return Unit.INSTANCE;
        }
    }
}
