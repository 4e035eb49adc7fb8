package app.overlay;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;

import java.util.ArrayList;
import java.util.List;
import kotlin.text.CharsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;

// Draws a text layout, optionally with a per-word reveal ("words") or a letter-spacing ("track") entry animation.
public final class LyricsRenderer extends Sprite {

    public final SceneRenderer state;
    public AutoSizeTextLayout textLayout;
    public final SlotWeight fillColor;
    public final Function1 timedLines;
    public final SlotWeight strokeColor;
    public final SlotWeight fallbackColor;
    /**
     * -1 ensures the first draw always samples, including second 0.
     */
    public long lastSampleTime = -1L;

    public LyricsRenderer(SceneRenderer state, AutoSizeTextLayout textLayout, SlotWeight fillColor,
                          TextLayerFactory timedLines, SlotWeight strokeColor, SlotWeight fallbackColor) {
        super();
        this.state = state;
        this.textLayout = textLayout;
        this.fillColor = fillColor;
        this.timedLines = timedLines;
        this.strokeColor = strokeColor;
        this.fallbackColor = fallbackColor;
        this.looping = true;
    }

    @Override
    public final void draw(Canvas canvas, float progress, float opacity) {
        SceneRenderer state = this.state;

        // Sample timed lyrics when available.
        Function1 timedLines = this.timedLines;
        if (timedLines != null) {
            // Samples once per whole second. Example: 2999 gives second 2. A null match keeps the
            // previous text.
            long sec = (long)(state.elapsedTime / 1000f);
            if (sec != this.lastSampleTime) {
                this.lastSampleTime = sec;
                SubtitleStyle match = (SubtitleStyle) timedLines.invoke(sec);
                if (match != null) {
                    this.textLayout = new AutoSizeTextLayout(match, state.fonts);
                }
            }
        }

        // Animated "words" / "track" paths.
        AnimationStep2 step = this.fillPaint;
        AutoSizeTextLayout layout = this.textLayout;
        SlotWeight strokeColor = this.strokeColor;
        SlotWeight fallbackColor = this.fallbackColor;
        SlotWeight fillColor = this.fillColor;
        // Only "words" and "track" steps with a layout animate. Everything else uses the plain
        // fallback at the end.
        if (step != null && layout != null && (Intrinsics.areEqual(step.type, "words") || Intrinsics.areEqual(step.type, "track"))) {
            float rotationOffset = this.rotation;
            boolean mirrored = state.mirrored;
            float delay = step.delta;
            Float delayAt = step.endAt;
            // A mirrored state with a set endAt uses endAt; otherwise delta is used.
            float playbackOffset = rotationOffset + (mirrored && delayAt != null ? (float) delayAt : delay);
            int fillArgb = fillColor.computeSlotIndex(state.palette, progress);
            int strokeArgb = (fallbackColor != null ? fallbackColor : fillColor).computeSlotIndex(state.palette, progress);
            if (Intrinsics.areEqual(step.type, "words")) {
                float localTime = state.elapsedTime - playbackOffset;
                float wordDuration = step.duration;
                float wordStart = step.pivot;
                // The words animation lasts 40 word slots plus pivot plus delay, after which plain
                // drawing takes over. Example: duration 100, pivot 300 and delay 200 give 4500.
                float maxTime = 40f * wordDuration + wordStart + step.delay;
                if (localTime < maxTime) {
                    String ease = step.ease;
                    Intrinsics.checkNotNullParameter(ease, "ease");
                    StaticLayout staticLayout = layout.layout;
                    if (staticLayout != null) {
                        // Word boxes are cached on the layout and rebuilt only while lineList is
                        // null.
                        if (layout.lineList == null) {
                            CharSequence text = staticLayout.getText();
                            ArrayList lineList = new ArrayList();
                            // Boxes extend 0.35 font sizes above and below each line, and 0.12
                            // sideways, so clipping keeps glyph overhang.
                            float lineInset = layout.fontSize * 0.35f;
                            int lineCount = staticLayout.getLineCount();
                            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                                int lineStart = staticLayout.getLineStart(lineIndex);
                                int lineEnd = staticLayout.getLineEnd(lineIndex);
                                float lineTop = (staticLayout.getLineTop(lineIndex) - lineInset);
                                float lineBottom = (staticLayout.getLineBottom(lineIndex) + lineInset);
                                int cursor = lineStart;
                                while (cursor < lineEnd) {
                                    // Skips characters that isWhitespace accepts. The run up to the
                                    // next such character is one word.
                                    while (cursor < lineEnd && CharsKt.isWhitespace(text.charAt(cursor))) {
                                        cursor++;
                                    }
                                    if (cursor >= lineEnd) {
                                        break;
                                    }
                                    int wordEnd = cursor;
                                    while (wordEnd < lineEnd && !CharsKt.isWhitespace(text.charAt(wordEnd))) {
                                        wordEnd++;
                                    }
                                    float cursorX = staticLayout.getPrimaryHorizontal(cursor);
                                    // For a word that ends its line, uses the line edge for the
                                    // paragraph direction. The offset at lineEnd already belongs
                                    // to the next line.
                                    float wordEndX = (wordEnd >= lineEnd
                                            ? (staticLayout.getParagraphDirection(lineIndex) < 0
                                            ? staticLayout.getLineLeft(lineIndex)
                                            : staticLayout.getLineRight(lineIndex))
                                            : staticLayout.getPrimaryHorizontal(wordEnd));
                                    // Ordering the two x values keeps left below right for
                                    // right-to-left words.
                                    float left = Math.min(cursorX, wordEndX);
                                    float right = Math.max(cursorX, wordEndX);
                                    float horizontalInset = (layout.fontSize * 0.12f);
                                    WordBox wordBox = new WordBox(
                                            left - horizontalInset,
                                            lineTop,
                                            right + horizontalInset,
                                            lineBottom,
                                            cursor >= layout.spanStart,
                                            RangesKt.coerceAtLeast((lineBottom - lineTop) - 2f * lineInset, layout.fontSize)
                                    );
                                    lineList.add(wordBox);
                                    cursor = wordEnd;
                                }
                            }
                            layout.lineList = lineList;
                        }
                        canvas.save();
                        canvas.translate(layout.offsetX, layout.offsetY);
                        int fillAlpha = (fillArgb >>> 24) & 0xFF;
                        int strokeAlpha = (strokeArgb >>> 24) & 0xFF;
                        List<WordBox> wordBoxes = layout.lineList;
                        int wordCount = 0;
                        for (WordBox wordBox : wordBoxes) {
                            int currentWord = wordCount;
                            wordCount++;
                            float lead = wordBox.afterSpanStart ? (step.delay) : 0f;
                            // Word i starts at i * duration, plus delay after spanStart, and ramps
                            // over pivot. Example: duration 100, pivot 300, word 3 at time 450
                            // gives 0.5.
                            float normalized = RangesKt.coerceIn((localTime - (currentWord * step.duration + lead)) / step.pivot, 0f, 1f);
                            float normalized2 = PlayerUtil.applyEasing(ease, normalized);
                            if (normalized2 <= 0f) {
                                continue;
                            }
                            // Alpha reaches full at about 0.71 of the eased progress.
                            float wordAlpha = Math.min(1f, normalized2 * 1.4f);
                            // Keeps the RGB and scales only alpha. Example: alpha 200 at 0.5
                            // becomes 100.
                            layout.textPaint.setColor((fillArgb & 0x00FFFFFF) | ((int)(fillAlpha * wordAlpha) << 24));
                            if (layout.suffixSpan != null) {
                                layout.suffixSpan.color = (strokeArgb & 0x00FFFFFF) | ((int)(strokeAlpha * wordAlpha) << 24);
                            }
                            int clipSave = canvas.save();
                            // The whole layout is drawn once per visible word, clipped to that
                            // word and shifted down by its remaining progress. Cost grows with
                            // word count.
                            canvas.clipRect(wordBox.left, wordBox.top, wordBox.right, wordBox.bottom);
                            canvas.translate(0f, (1f - normalized2) * wordBox.height * 1.05f);
                            staticLayout.draw(canvas);
                            canvas.restoreToCount(clipSave);
                        }
                        canvas.restore();
                    }
                    if (strokeColor != null) {
                        layout.drawStrikeLines(canvas, strokeColor.computeSlotIndex(state.palette, progress));
                    }
                    // Returning here skips the plain fallback while words are still animating.
                    return;
                }
            } else if (state.elapsedTime - playbackOffset < step.pivot) {
                // Runs only during the first pivot after the offset. Later frames draw plain text.
                String eased = step.ease;
                float normalized = PlayerUtil.applyEasing(eased, PlayerUtil.stepProgress(state.elapsedTime, playbackOffset, step.pivot));
                float startSpacing = step.from;
                float targetSpacing = layout.style.letterSpacing;
                // Example: from 0.5 toward 0 at progress 0.4 gives 0.3.
                float letterSpacing = startSpacing + (targetSpacing - startSpacing) * normalized;
                StaticLayout staticLayout = layout.layout;
                if (staticLayout != null) {
                    // The per-frame spacing path only handles these cases. Other layouts draw
                    // without the spacing animation.
                    if (staticLayout.getLineCount() == 1 && !layout.style.underline && (!layout.style.wrap || layout.suffixSpan == null)) {
                        String visibleText = layout.style.text;
                        if (layout.style.bold) {
                            visibleText = visibleText.toUpperCase(layout.style.locale);
                            Intrinsics.checkNotNullExpressionValue(visibleText, "toUpperCase(...)");
                        }
                        // The paint belongs to the layout, so its spacing is restored after
                        // drawing.
                        float previousSpacing = layout.textPaint.getLetterSpacing();
                        layout.textPaint.setLetterSpacing(letterSpacing);
                        layout.textPaint.setColor(fillArgb);
                        float textWidth = layout.style.wrap
                                ? Layout.getDesiredWidth(visibleText, layout.textPaint)
                                : layout.textPaint.measureText(visibleText);
                        float startX = 0f;
                        if (layout.style.wrap) {
                            startX = (layout.measuredWidth - textWidth) * layout.getAlignmentFactor();
                        } else {
                            String align = layout.style.align;
                            boolean rtl = layout.style.italic;
                            // Each hash test is confirmed by equals. "right" and "end" align to
                            // positionX unless rtl is set, "center" halves the gap, and other
                            // values flip the rule. Example: center, positionX 500 and width 200
                            // give 150.
                            int alignHash = align.hashCode();
                            if (alignHash != -1364013995) {
                                if (alignHash != 100571) {
                                    if (alignHash != 108511772 || !align.equals("right")) {
                                        if (!rtl) {
                                            startX = 0f;
                                        } else {
                                            startX = (float)((layout.style.positionX - textWidth));
                                        }
                                    } else if (rtl) {
                                        startX = 0f;
                                    } else {
                                        startX = (layout.style.positionX - textWidth);
                                    }
                                } else if (!align.equals("end")) {
                                    if (!rtl) {
                                        startX = 0f;
                                    } else {
                                        startX = (layout.style.positionX - textWidth);
                                    }
                                } else if (rtl) {
                                    startX = 0f;
                                } else {
                                    startX = (layout.style.positionX - textWidth);
                                }
                            } else if (align.equals("center")) {
                                startX = ((layout.style.positionX - textWidth) / 2f);
                            } else if (!rtl) {
                                startX = 0f;
                            } else {
                                startX = (layout.style.positionX - textWidth);
                            }
                        }
                        float baseline = layout.offsetY + staticLayout.getLineBaseline(0);
                        canvas.drawText(visibleText, startX, baseline, layout.textPaint);
                        layout.textPaint.setLetterSpacing(previousSpacing);
                        return;
                    }
                    layout.drawText(canvas, fillArgb, strokeArgb);
                }
                return;
            }
        }

        // Fallback: plain text.
        AutoSizeTextLayout autoSizeTextLayout = this.textLayout;
        if (autoSizeTextLayout != null) {
            autoSizeTextLayout.drawText(canvas, fillColor.computeSlotIndex(state.palette, progress), (fallbackColor != null ? fallbackColor : fillColor).computeSlotIndex(state.palette, progress));
        }
        // Strike lines are drawn after the text so they sit on top.
        if (strokeColor != null && (autoSizeTextLayout = this.textLayout) != null) {
            autoSizeTextLayout.drawStrikeLines(canvas, strokeColor.computeSlotIndex(state.palette, progress));
        }
    }
}
