/*
 * Rebuilds the diagnostics panel of OverlayMenu from one DiagResult, as a Runnable posted together
 * with the generation it was made for. When that generation still matches dismissCount, it removes
 * the old diagnostics card and counts check levels 0, 1 and 2 for the gauge, status, note and
 * timing texts. It then rebuilds contentLayout as a grid with one card per distinct check name,
 * placed above a detail body. Every panel field is touched only after the generation test passes.
 * A final fillColumns call and requestFocus pick the name whose details fill the body first.
 */
package app.overlay;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import app.model.DiagResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import kotlin.text.StringsKt;

public final class ChecksRefresher implements Runnable {
    /**
     * Snapshot of OverlayMenu.dismissCount taken when this refresh was created; run compares it
     * with the live value before touching any view.
     */
    public final int generation;
    public final OverlayMenu owner;
    public final DiagResult checks;
    /**
     * Wall-clock milliseconds when the checks began; the elapsed seconds shown in messageText are
     * measured from it.
     */
    public final long startedAt;
    /**
     * Selects the denser layout: 2 cards per grid row and 1 detail column instead of 4 and 2.
     */
    public final boolean compact;

    public ChecksRefresher(int generation, OverlayMenu owner, DiagResult checks, long startedAt, boolean compact) {
        this.generation = generation;
        this.owner = owner;
        this.checks = checks;
        this.startedAt = startedAt;
        this.compact = compact;
    }

    @Override
    public final void run() {
        OverlayMenu panel = owner;
        Intrinsics.checkNotNullParameter(panel, "this$0");
        DiagResult r = checks;
        Intrinsics.checkNotNullParameter(r, "$r");
        // A newer refresh or a dismiss happened since this one was posted.
        if (generation != panel.dismissCount) {
            panel = null;
        }
        if (panel == null) {
            return;
        }
        // The old card is detached from overlayView if both exist, and the reference is cleared in
        // every case, so no later step reuses a stale card.
        if (panel.diagnosticsCard != null) {
            if (panel.overlayView != null) {
                panel.overlayView.removeView(panel.diagnosticsCard);
            }
        }
        panel.diagnosticsCard = null;
        List<SettingOption> list = (List) r.checks;
        Object secA = r.entries;
        ArrayList enabledFlags = new ArrayList();
        for (Object element : (Iterable) secA) {
            KeyedFlag pair = (KeyedFlag) element;
            if (pair.enabled) {
                enabledFlags.add(element);
            }
        }
        ArrayList enabledKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(enabledFlags, 10));
        Iterator it = enabledFlags.iterator();
        while (it.hasNext()) {
            KeyedFlag pair = (KeyedFlag) it.next();
            enabledKeys.add(pair.key);
        }
        CollectionsKt.toSet(enabledKeys).contains("basic");
        // Checks are tallied by index: 0 counts as fine, 1 as a warning and 2 as an error. Each
        // tally is 0 for an empty list, and the counter throws if it would wrap past
        // Integer.MAX_VALUE.
        int okCount = 0;
        if (!(list instanceof Collection) || !list.isEmpty()) {
            Iterator countIterator = list.iterator();
            int accumulator = 0;
            while (countIterator.hasNext()) {
                SettingOption check = (SettingOption) countIterator.next();
                if (check.index == 0 && ++accumulator < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            okCount = accumulator;
        }
        int warnCount = 0;
        if (!(list instanceof Collection) || !list.isEmpty()) {
            Iterator countIterator = list.iterator();
            int accumulator = 0;
            while (countIterator.hasNext()) {
                SettingOption check = (SettingOption) countIterator.next();
                if (check.index == 1 && ++accumulator < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            warnCount = accumulator;
        }
        int errorCount = 0;
        if (!(list instanceof Collection) || !list.isEmpty()) {
            Iterator countIterator = list.iterator();
            int accumulator = 0;
            while (countIterator.hasNext()) {
                SettingOption check = (SettingOption) countIterator.next();
                if (check.index == 2 && ++accumulator < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            errorCount = accumulator;
        }
        if (panel.gaugeView != null) {
            ProgressRingView gauge = panel.gaugeView;
            // The label counts every check, so 7 checks with 4 fine, 2 warnings and 1 error give
            // those three counts and the label "of 7"; a check whose index is outside 0 to 2 only
            // raises the total.
            String builder = OverlayMenu.formatMessage("dg_of", "of %s", Integer.valueOf(list.size()));
            Intrinsics.checkNotNullParameter(builder, "of");
            gauge.primaryCount = okCount;
            gauge.secondaryCount = warnCount;
            gauge.tertiaryCount = errorCount;
            gauge.label = builder;
            gauge.invalidate();
        }
        // Warnings plus errors choose among three texts: 0 gives the all-good text, 1 gives the
        // singular form and anything larger gives the formatted count, e.g. 3 gives "3 checks to
        // look at".
        int lookCount = warnCount + errorCount;
        if (panel.statusText != null) {
            panel.statusText.setText(lookCount == 0 ? OverlayMenu.menuMessage("dg_all_good", "All good") : lookCount != 1 ? OverlayMenu.formatMessage("dg_sub_look", "%s checks to look at", Integer.valueOf(lookCount)) : OverlayMenu.menuMessage("dg_sub_look1", "1 check to look at"));
        }
        // Names of checks with an index above 0, deduplicated in first-seen order and joined with
        // the localized separator, become the note text; when nothing is flagged the note says
        // every check is fine instead.
        ArrayList flagged = new ArrayList();
        for (Object element : list) {
            if (((SettingOption) element).index > 0) {
                flagged.add(element);
            }
        }
        ArrayList flaggedNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(flagged, 10));
        Iterator flaggedIterator = flagged.iterator();
        while (flaggedIterator.hasNext()) {
            SettingOption check = (SettingOption) flaggedIterator.next();
            flaggedNames.add(check.group);
        }
        String dt = CollectionsKt.joinToString(CollectionsKt.distinct(flaggedNames), OverlayMenu.menuMessage("dg_sep", ", "), "", "", -1, "...", null);
        if (panel.noteText != null) {
            panel.noteText.setText(lookCount == 0 ? OverlayMenu.menuMessage("dg_sub_ok", "Every check is fine") : dt);
        }
        // Elapsed time is rounded down to whole seconds but never shown as less than 1, e.g. 2400
        // ms gives 2 and 300 ms gives 1.
        int secs = Math.max(1, (int) ((System.currentTimeMillis() - startedAt) / 1000));
        if (panel.messageText != null) {
            String stampT = OverlayMenu.menuMessage("ow_checked", "Checked at %t \u00b7 %s s \u00b7 sent to the server");
            String timeStamp = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date());
            Intrinsics.checkNotNullExpressionValue(timeStamp, "format(...)");
            // In the localized template, %t becomes the current HH:mm time and %s the seconds;
            // replace covers the whole string, so a marker used twice is filled both times.
            panel.messageText.setText(StringsKt.replace(StringsKt.replace(stampT, "%t", timeStamp, false), "%s", String.valueOf(secs), false));
        }
        List selectedTypes = (List) secA;
        if (panel.contentLayout != null) {
            // contentLayout is rebuilt from scratch: the card grid goes in first and the detail
            // body below it.
            panel.contentLayout.removeAllViews();
            ArrayList allNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator nameSource = list.iterator();
            while (nameSource.hasNext()) {
                SettingOption check = (SettingOption) nameSource.next();
                allNames.add(check.group);
            }
            // Distinct names keep the order in which they first appear in the check list, and that
            // order drives both the grid and the focus choice.
            List<String> names = CollectionsKt.distinct(allNames);
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(names, 10));
            if (capacity < 16) {
                capacity = 16;
            }
            // Worst level reported for each check name.
            LinkedHashMap worstByName = new LinkedHashMap(capacity);
            for (String str : names) {
                ArrayList matching = new ArrayList();
                for (Object element : list) {
                    if (Intrinsics.areEqual(((SettingOption) element).group, str)) {
                        matching.add(element);
                    }
                }
                // Each name comes from the list itself, so matching always holds at least one
                // check and the NoSuchElementException is never reached; the loop keeps the
                // highest index seen.
                Iterator levelIterator = matching.iterator();
                if (!levelIterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                int score = ((SettingOption) levelIterator.next()).index;
                while (levelIterator.hasNext()) {
                    int next = ((SettingOption) levelIterator.next()).index;
                    if (score < next) {
                        score = next;
                    }
                }
                worstByName.put(str, Integer.valueOf(score));
            }
            // Number of columns the detail body uses: one in compact mode, two otherwise. The same
            // value goes to fillColumns and to every card's focus action.
            int rowCount = compact ? 1 : 2;
            // Largest number of checks sharing one name.
            Iterator<String> nameIterator = names.iterator();
            Integer mostInPane;
            if (!nameIterator.hasNext()) {
                mostInPane = null;
            } else {
                String firstName = nameIterator.next();
                int firstCount;
                if (list.isEmpty()) {
                    firstCount = 0;
                } else {
                    Iterator countIterator = list.iterator();
                    firstCount = 0;
                    while (countIterator.hasNext()) {
                        if (Intrinsics.areEqual(((SettingOption) countIterator.next()).group, firstName) && ++firstCount < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
                mostInPane = Integer.valueOf(firstCount);
                while (nameIterator.hasNext()) {
                    String nextName = nameIterator.next();
                    int nextCount;
                    if (list.isEmpty()) {
                        nextCount = 0;
                    } else {
                        Iterator countIterator = list.iterator();
                        nextCount = 0;
                        while (countIterator.hasNext()) {
                            if (Intrinsics.areEqual(((SettingOption) countIterator.next()).group, nextName) && ++nextCount < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                    Integer boxedCount = Integer.valueOf(nextCount);
                    if (mostInPane.compareTo(boxedCount) < 0) {
                        mostInPane = boxedCount;
                    }
                }
            }
            // mostInPane is null only when there are no names, and that case becomes 0.
            int maxInPane = mostInPane != null ? mostInPane.intValue() : 0;
            LinearLayout body = new LinearLayout(panel.hostActivity);
            body.setOrientation(LinearLayout.HORIZONTAL);
            // The body reserves height for the longest detail list, so it does not jump when focus
            // moves between cards. The rows needed are maxInPane divided by rowCount, rounded up,
            // each 52 times scale tall; 5 checks under one name in two columns give 3 rows.
            body.setMinimumHeight(((maxInPane + rowCount) - 1) / rowCount * ((int) (52.0f * panel.scale)));
            LinearLayout paneCol = new LinearLayout(panel.hostActivity);
            paneCol.setOrientation(LinearLayout.VERTICAL);
            // Cards are placed row by row, cardGrid per row, and col 0 opens a new horizontal row.
            // With 6 names and 4 per row the rows hold 4 and 2 cards, and each row after the first
            // gets a top margin of 18 times scale.
            int cardGrid = compact ? 2 : 4;
            List cards = new ArrayList();
            int index = 0;
            LinearLayout gridRow = null;
            for (String name : names) {
                int nextIndex = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                int col = index % cardGrid;
                if (col == 0) {
                    gridRow = new LinearLayout(panel.hostActivity);
                    gridRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (index > 0) {
                        rowParams.topMargin = (int) (panel.scale * 18.0f);
                    }
                    paneCol.addView(gridRow, rowParams);
                }
                // The dot and status colour follow the name's worst level, while lookAt counts
                // that name's checks with an index above 0; a name with levels 0, 1 and 2 shows "2
                // to look at".
                Integer num = (Integer) worstByName.get(name);
                int level = num != null ? num.intValue() : 0;
                int lookAt;
                if (list.isEmpty()) {
                    lookAt = 0;
                } else {
                    Iterator countIterator = list.iterator();
                    lookAt = 0;
                    while (countIterator.hasNext()) {
                        SettingOption check = (SettingOption) countIterator.next();
                        if (Intrinsics.areEqual(check.group, name) && check.index > 0 && ++lookAt < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
                String statusLine = lookAt == 0 ? OverlayMenu.menuMessage("dg_all_good", "All good") : OverlayMenu.formatMessage("dg_n_look", "%s to look at", Integer.valueOf(lookAt));
                // The focus action gets the same rowCount, body, name and list that the
                // fillColumns call below receives, and FocusHighlighter swaps between the green
                // focus skin and the idle skin.
                ChannelListRefresh showOnFocus = new ChannelListRefresh(rowCount, body, name, list, panel);
                GradientDrawable idle = new GradientDrawable();
                idle.setCornerRadius(panel.scale * 22.0f);
                idle.setColor(panel.darkTheme ? Color.argb(13, 255, 255, 255) : Color.argb(9, 11, 18, 32));
                // Scaled strokes are clamped so they never drop to zero at small scales: at least
                // 1 pixel when idle and 2 pixels when focused.
                int stroke = (int) (panel.scale * 1.5f);
                if (stroke < 1) {
                    stroke = 1;
                }
                idle.setStroke(stroke, panel.darkTheme ? Color.argb(20, 255, 255, 255) : Color.argb(23, 11, 18, 32));
                GradientDrawable focusSkin = new GradientDrawable();
                focusSkin.setCornerRadius(panel.scale * 22.0f);
                focusSkin.setColor(Color.argb(panel.darkTheme ? 28 : 22, 34, 197, 94));
                int stroke2 = (int) (4.0f * panel.scale);
                if (stroke2 < 2) {
                    stroke2 = 2;
                }
                focusSkin.setStroke(stroke2, OverlayUi.LIGHT_GREEN);
                LinearLayout card = new LinearLayout(panel.hostActivity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding((int) (22.0f * panel.scale), (int) (panel.scale * 14.0f), (int) (22.0f * panel.scale), (int) (panel.scale * 14.0f));
                card.setBackground(idle);
                card.setFocusable(true);
                card.setClickable(true);
                card.setOnFocusChangeListener(new FocusHighlighter(focusSkin, idle, showOnFocus, 0));
                LinearLayout headRow = new LinearLayout(panel.hostActivity);
                headRow.setOrientation(LinearLayout.HORIZONTAL);
                headRow.setGravity(Gravity.CENTER_VERTICAL);
                View dot = panel.createDot(level);
                int dotSize = (int) (panel.scale * 14.0f);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
                dotParams.setMarginEnd((int) (panel.scale * 12.0f));
                headRow.addView(dot, dotParams);
                TextView title = panel.createLabel(name, 27.0f, panel.getTextColor(), true);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                // Zero width with weight 1 gives the title the room left after the dot, and a name
                // too long for it is ellipsized.
                headRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
                card.addView(headRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Level 0 uses the secondary text colour, level 1 amber and higher levels red,
                // each with its own shade for the dark theme; level above 0 is also passed as
                // createLabel's final flag.
                TextView status = panel.createLabel(statusLine, 23.0f, level == 0 ? panel.getSecondaryColor() : level != 0 ? level != 1 ? panel.darkTheme ? OverlayUi.RED : Color.rgb(185, 28, 28) : panel.darkTheme ? OverlayUi.AMBER : Color.rgb(180, 83, 9) : panel.darkTheme ? Color.rgb(74, 222, 128) : Color.rgb(21, 128, 61), level > 0);
                status.setSingleLine(true);
                status.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                statusParams.topMargin = (int) (8.0f * panel.scale);
                statusParams.setMarginStart((int) (26.0f * panel.scale));
                card.addView(status, statusParams);
                if (gridRow != null) {
                    // Each card has zero width and weight 1, so the cards in a row share its width
                    // equally, and a last row with fewer cards spreads them over the full width.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (118.0f * panel.scale), 1.0f);
                    if (col > 0) {
                        params.setMarginStart((int) (panel.scale * 18.0f));
                    }
                    gridRow.addView(card, params);
                }
                // cards grows in the same order as names, so the focus step below can use one
                // position to index both lists.
                cards.add(card);
                index = nextIndex;
            }
            panel.contentLayout.addView(paneCol, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyParams.topMargin = (int) (12.0f * panel.scale);
            bodyParams.setMarginStart((int) (panel.scale * 6.0f));
            bodyParams.setMarginEnd((int) (6.0f * panel.scale));
            panel.contentLayout.addView(body, bodyParams);
            if (!names.isEmpty()) {
                // Focus the first card with something to look at, else the first card.
                Iterator<String> focusIterator = names.iterator();
                // With names A at level 0, B at level 2 and C at level 1, the loop stops at 1, so
                // B fills the body and takes focus. When every level is 0 the search ends at -1
                // and falls back to card 0.
                int focusIndex = 0;
                while (true) {
                    if (!focusIterator.hasNext()) {
                        focusIndex = -1;
                        break;
                    }
                    Integer num2 = (Integer) worstByName.get(focusIterator.next());
                    int level2 = num2 != null ? num2.intValue() : 0;
                    if (level2 > 0) {
                        break;
                    }
                    focusIndex++;
                }
                if (focusIndex < 0) {
                    focusIndex = 0;
                }
                // Fills body with the chosen name's checks in rowCount columns, then moves focus
                // to that name's card.
                panel.fillColumns(rowCount, body, names.get(focusIndex), list);
                ((View) cards.get(focusIndex)).requestFocus();
            }
        }
    }
}
