/*
 * Lays out one block of styled text in a StaticLayout, shrinking the font until the text fits a
 * box, then works out where to draw it. The constructor calls buildLayout at candidate sizes. Each
 * call reconfigures the shared textPaint and overwrites spanStart, suffixSpan, desiredWidth,
 * maxWordWidth, measuredWidth and offsetX, so the values left behind belong to the last layout
 * built. The constructor then takes vertical offsets from that final paint state. drawText and
 * drawStrikeLines only read the resulting layout and offsets.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class AutoSizeTextLayout {

   /**
    * Multiplier getLineHeight uses when style.lineSpacing is not positive; at font size 40 it
    * gives a line height of 46.
    */
   private static final float LINE_HEIGHT_FACTOR = 1.15f;

   public final SubtitleStyle style;
   public final TypefaceFactory fontProvider;
   /**
    * Shared by every buildLayout call; after construction it holds the typeface and size of the
    * final layout, which the constructor's font-metric reads depend on.
    */
   public final TextPaint textPaint;
   /**
    * Stroke-style paint whose colour and width drawStrikeLines sets on each call.
    */
   public final Paint strokePaint;

   public final StaticLayout layout;
   /**
    * Starts as style.width and ends as the size of the chosen layout.
    */
   public float fontSize;
   /**
    * Line count of the final layout times getLineHeight(fontSize), not rounded.
    */
   public final float textHeight;
   /**
    * Starts as style.positionX; each buildLayout call with wrap on overwrites it with min(desired
    * text width, effective wrap width).
    */
   public float measuredWidth;
   /**
    * Horizontal shift used when drawing, set by the last buildLayout call; 0 without wrap.
    */
   public float offsetX;
   public final float offsetY;

   /**
    * Span over the appended shadow text, or null when the last built text had none; drawText sets
    * its color.
    */
   public StyledTypefaceSpan suffixSpan;
   /**
    * Index where the appended shadow text starts in the built text; Integer.MAX_VALUE stands for
    * no such text.
    */
   public int spanStart = Integer.MAX_VALUE;

   /**
    * Both set only by buildLayout under wrap, maxWordWidth only when ellipsize is on as well;
    * otherwise they stay null.
    */
   public Float desiredWidth;
   public Float maxWordWidth;
   public ArrayList lineList;

   public AutoSizeTextLayout(SubtitleStyle style, TypefaceFactory fontProvider) {
      Intrinsics.checkNotNullParameter(fontProvider, "fonts");
      this.style = style;
      this.fontProvider = fontProvider;
      this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

      // style.width is the starting and largest font size; minFontSize is capped by it, so text
      // never grows past it.
      float width = (float) style.width;
      this.fontSize = width;
      this.measuredWidth = (float) style.positionX;
      float fontSize = width;
      // A non-positive style.color means no line limit.
      int maxLines = style.color > 0 ? style.color : Integer.MAX_VALUE;
      // Example: width 40 and textSize 24 give minFontSize 24; textSize 0 or 50 gives 40, leaving
      // no room to shrink.
      float minFontSize = style.textSize > 0.0f ? Math.min(style.textSize, fontSize) : fontSize;
      StaticLayout bestLayout;

      // With fadeOut the font never shrinks: the text is laid out at full size and rebuilt
      // truncated with an ellipsis only when it has more than maxLines lines.
      if (style.fadeOut) {
         bestLayout = buildLayout(fontSize, 0, false);
         StaticLayout layout;
         if (bestLayout.getLineCount() > maxLines) {
            layout = buildLayout(fontSize, maxLines, true);
         } else {
            layout = bestLayout;
         }
         bestLayout = layout;
      } else {
         // Shrinks in steps of 2 until the line count fits both maxLines and the number of lines
         // whose height fits in style.positionY.
         float size = fontSize;
         while (true) {
            StaticLayout layout1 = buildLayout(size, 0, false);
            int lineCount = layout1.getLineCount();
            // The 1e-6 keeps a quotient that should be whole but lands just below it from counting
            // one line too few; positionY 100 at size 40 (line height 46) gives floor(2.17) = 2.
            int fittingLines = Math.max(1, (int) Math.floor((float) style.positionY / getLineHeight(size) + 1.0E-6f));
            if (lineCount <= Math.min(maxLines, fittingLines)) {
               bestLayout = layout1;
               break;
            }

            float decreased = size - 2.0f;
            // The next step would fall below the minimum, so shrinking stops with no fit; from 40
            // with a minimum of 35 the sizes tried are 40, 38 and 36.
            if (decreased < minFontSize) {
               bestLayout = null;
               break;
            }

            size = decreased;
         }

         if (bestLayout == null) {
            if (maxLines == Integer.MAX_VALUE) {
               maxLines = 2147483647;
            }

            // No tried size fit, so the text is laid out at the minimum size with an ellipsis and
            // maxLines as the limit, 0 meaning none.
            bestLayout = buildLayout(minFontSize, maxLines != Integer.MAX_VALUE ? maxLines : 0, true);

            // Kutt linjer til teksten får plass i høyden med minste skriftstørrelse
            while (true) {
               // Each pass rebuilds with one line fewer than the current count; it stops at one
               // line even if that line is taller than positionY.
               if (bestLayout.getLineCount() <= Math.max(1, (int) Math.floor((float) style.positionY / getLineHeight(minFontSize) + 1.0E-6f))) {
                  break;
               }
               if (bestLayout.getLineCount() <= 1) {
                  break;
               }

               StaticLayout shorter = buildLayout(minFontSize, bestLayout.getLineCount() - 1, true);
               bestLayout = shorter;
            }

            size = minFontSize;
         }

         fontSize = size;
      }

      this.layout = bestLayout;
      this.fontSize = fontSize;
      this.lineList = null;
      // textPaint still holds the size set by the last buildLayout call, which equals fontSize
      // here, so these metrics describe the final layout.
      float lineHeight = this.getLineHeight(fontSize);
      float textHeight = (float) this.layout.getLineCount() * lineHeight;
      Paint.FontMetrics measuredHeight = this.textPaint.getFontMetrics();
      float diff = -measuredHeight.ascent + measuredHeight.descent;
      float idealHeightRatio;
      if (diff > 1.0f) {
         // Compares fontSize to the glyph box height descent − ascent; a box of 1 or less gives
         // ratio 0 instead of dividing by a tiny value.
         idealHeightRatio = 1.0f - fontSize / diff;
      } else {
         idealHeightRatio = 0.0f;
      }

      float idealLinePadding = idealHeightRatio * ((-measuredHeight.ascent - measuredHeight.descent) / 2.0f);
      float availableHeight = (float) style.positionY;
      // style.shadowY is used as a baseline target only when finite and between 0 and
      // availableHeight + width; otherwise the glyphs are padded evenly within their line.
      Number y = style.shadowY != null &&
          !Float.isInfinite(style.shadowY.floatValue()) &&
          !Float.isNaN(style.shadowY.floatValue()) &&
          style.shadowY.floatValue() >= 0.0f &&
          style.shadowY.floatValue() <= availableHeight + width
          ? style.shadowY
          : null;

      float ownPadding;
      if (y != null) {
         // shadowY is given at the starting size style.width, so it is scaled to the final size
         // before the first baseline is moved onto it; width 40, fontSize 30 and shadowY 40 give
         // 30 minus baseline 0.
         ownPadding = y.floatValue() * (fontSize / width) - this.layout.getLineBaseline(0);
      } else {
         Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
         // Half the line height beyond the glyph box, less idealLinePadding, so glyphs sit near
         // the middle of each line.
         ownPadding = (this.getLineHeight(fontSize) - (metrics.descent - metrics.ascent)) / 2.0f - idealLinePadding;
      }

      // With fadeOut the box is exactly as tall as the text, so every vertical alignment yields 0.
      if (style.fadeOut) {
         availableHeight = textHeight;
      }

      float valignOffset;
      // availableHeight 200 and textHeight 92 give 54 for "middle", 108 for "bottom" and 0 for any
      // other value.
      if (Intrinsics.areEqual(style.valign, "middle")) {
         valignOffset = (availableHeight - textHeight) / 2.0f;
      } else if (Intrinsics.areEqual(style.valign, "bottom")) {
         valignOffset = availableHeight - textHeight;
      } else {
         valignOffset = 0.0f;
      }

      this.offsetY = ownPadding + valignOffset;
      this.textHeight = textHeight;
      Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
      stroke.setStyle(Paint.Style.STROKE);
      this.strokePaint = stroke;
      // buildLayout sets spanStart only when it adds shadow text, so it is reset here when the
      // final build had none.
      if (this.suffixSpan == null) {
         this.spanStart = Integer.MAX_VALUE;
      }
   }

   // -------- Drawing --------

   public final float getAlignmentFactor() {
      // Fraction of the free width placed before the text, used by buildLayout for offsetX.
      // style.italic selects right-to-left direction there, so "end" and the default start
      // alignment swap between 0 and 1 with it, while "left", "right" and "center" stay fixed.
      switch (this.style.align) {
         case "end":
            return this.style.italic ? 0.0f : 1.0f;
         case "center":
            return 0.5f;
         case "left":
            return 0.0f;
         case "right":
            return 1.0f;
         default:
            return this.style.italic ? 1.0f : 0.0f;
      }
   }

   public final void drawText(Canvas canvas, int textColor, int shadowColor) {
      StaticLayout layout = this.layout;
      if (layout == null) return;

      // The main text takes the paint colour; the shadow suffix takes shadowColor through its
      // span, set before the layout draws.
      this.textPaint.setColor(textColor);
      StyledTypefaceSpan styledSpan = this.suffixSpan;
      if (styledSpan != null) styledSpan.color = shadowColor;

      canvas.save();
      // save/restore keeps the offset translation from carrying over to later drawing on the
      // canvas.
      canvas.translate(this.offsetX, this.offsetY);
      layout.draw(canvas);
      canvas.restore();
   }

   public final void drawStrikeLines(Canvas canvas, int strikeColor) {
      StaticLayout layout = this.layout;
      if (layout == null) return;

      Paint strike = this.strokePaint;
      strike.setColor(strikeColor);
      // Width follows the font size but never drops below 2: size 20 gives 2, size 40 gives 2.8.
      strike.setStrokeWidth(Math.max(2.0f, this.fontSize * 0.07f));

      canvas.save();
      canvas.translate(this.offsetX, this.offsetY);

      int lineCount = layout.getLineCount();
      for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
         // Each line is struck 0.3 of the font size above its baseline, from its left edge to its
         // right edge, in the same translated space as drawText.
         float strikeY = layout.getLineBaseline(lineIndex) - this.fontSize * 0.3f;
         float startX = layout.getLineLeft(lineIndex);
         float endX = layout.getLineRight(lineIndex);
         canvas.drawLine(startX, strikeY, endX, strikeY, strike);
      }

      canvas.restore();
   }

   // -------- Layout / auto-sizing --------

   public final float getHeight() {
      // Rounded up unless fadeOut is set: 92.4 becomes 93.
      return this.style.fadeOut ? this.textHeight : (float) ((int) Math.ceil(this.textHeight));
   }

   /**
    * Builds one candidate at fontSize; min > 0 caps the line count and ellipsize truncates the
    * end. It also reconfigures textPaint and rewrites the span and width fields, so a later call
    * replaces those values.
    */
   public final StaticLayout buildLayout(float fontSize, int min, boolean ellipsize) {
      SubtitleStyle style = this.style;
      Typeface textPaint = this.fontProvider.getTypeface(
          style.role,
          style.maxLines,
          style.underline,
          fontSize,
          style.rtl,
          style.outlineWidth,
          style.shadowX
      );
      TextPaint paint = this.textPaint;
      paint.setTypeface(textPaint);
      // fadeIn only ever turns linear text on; it stays on for later calls.
      if (style.fadeIn) {
         paint.setLinearText(true);
      }

      paint.setTextSize(fontSize);
      paint.setLetterSpacing(style.underline ? 0.0f : (float) style.letterSpacing);
      String styleText = style.text;
      CharSequence builtText = styleText;
      Locale styleLocale = style.locale;
      boolean styleBold = style.bold;
      boolean styleUnderline = style.underline;

      // Uppercasing uses style.locale and is skipped under underline; the shadow text below
      // follows the same rule.
      if (styleBold && !styleUnderline) {
         styleText = styleText.toUpperCase(styleLocale);
         builtText = styleText;
         Intrinsics.checkNotNullExpressionValue(builtText, "toUpperCase(...)");
      }

      LabeledText shadowSpec = style.shadow;
      if (shadowSpec != null && shadowSpec.text.length() > 0) {
         SpannableStringBuilder span = new SpannableStringBuilder(builtText);
         // The space is added only after non-empty main text, so the suffix never starts with a
         // lone space.
         if (styleText.length() > 0) {
            span.append(' ');
         }
         // Taken after the space, so the span and spanStart cover only the shadow text.
         int start = span.length();
         String variantText = shadowSpec.text;
         if (styleBold && !styleUnderline) {
            variantText = variantText.toUpperCase(styleLocale);
            Intrinsics.checkNotNullExpressionValue(variantText, "toUpperCase(...)");
         }

         span.append(variantText);
         this.spanStart = start;

         boolean highlighted = shadowSpec.highlighted && !styleUnderline;
         // The suffix gets its own typeface from the shadow spec's color and highlight flag, the
         // flag dropped under underline.
         Typeface typeface = this.fontProvider.getTypeface(
             style.role,
             shadowSpec.color,
             styleUnderline,
             fontSize,
             highlighted,
             style.outlineWidth,
             style.shadowX
         );

         StyledTypefaceSpan styledSpan = new StyledTypefaceSpan();
         styledSpan.typeface = typeface;
         // Stays 0 until drawText assigns the shadow colour.
         styledSpan.color = 0;
         span.setSpan(styledSpan, start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         this.suffixSpan = styledSpan;
         builtText = span;
      } else {
         this.suffixSpan = null;
      }

      float layoutWidth = style.positionX;
      int measuredWidth;
      if (style.wrap) {
         float desiredWidth = RangesKt.coerceAtLeast(Layout.getDesiredWidth(builtText, paint), 0.0f);
         this.desiredWidth = desiredWidth;

         float maxWordWidth = 0.0f;

         if (style.ellipsize) {
            // Finds the widest unbreakable segment so the wrap width can be widened to keep every
            // word whole.
            BreakIterator iterator = BreakIterator.getLineInstance(styleLocale);
            iterator.setText(builtText.toString());
            int start = iterator.first();
            for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
               // Ignorer mellomrom på slutten av hvert segment
               int trimmedEnd = end;
               while (trimmedEnd > start && Character.isWhitespace(builtText.charAt(trimmedEnd - 1))) {
                  --trimmedEnd;
               }
               if (trimmedEnd > start) {
                  float wordWidth = Layout.getDesiredWidth(builtText, start, trimmedEnd, paint);
                  maxWordWidth = Math.max(maxWordWidth, wordWidth);
               }
               start = end;
            }

            this.maxWordWidth = maxWordWidth;
         }

         // Wrap width is style.positionX, at least 0, widened to the widest word.
         float effectiveWidth = Math.max(RangesKt.coerceAtLeast((float) style.positionX, 0.0f), maxWordWidth);
         this.measuredWidth = Math.min(desiredWidth, effectiveWidth);

         int width;
         // Narrower text gets a layout just wide enough: positionX 300 and desired width 180.3
         // give 181. With ellipsize, a widest word of 320.4 gives 321 rather than 320.
         if (desiredWidth <= effectiveWidth) {
            width = (int) Math.ceil((double) this.measuredWidth);
         } else if (style.ellipsize) {
            width = Math.max((int) effectiveWidth, (int) Math.ceil((double) maxWordWidth));
         } else {
            width = (int) effectiveWidth;
         }

         measuredWidth = width;
         // Kept at 1 or more so StaticLayout gets a positive width even for empty text or
         // positionX 0.
         if (measuredWidth < 1) {
            measuredWidth = 1;
         }
      } else {
         measuredWidth = (int) layoutWidth;
         if (measuredWidth < 1) {
            measuredWidth = 1;
         }
      }

      // Tokens split only on space, newline and tab; one pixel is added after rounding up, so a
      // 123.2-wide token gives at least 125.
      if (style.visible && !style.wrap) {
         // Bredden må romme det lengste ordet
         String textString = builtText.toString();
         char[] separators = new char[]{'\u0020', '\n', '\t'};
         List tokens = StringsKt.split(textString, separators, false, 0);

         float longestToken = 0.0f;
         for (Object tokenObj : tokens) {
            String token = (String) tokenObj;
            if (token.length() > 0) {
               float tokenWidth = paint.measureText(token);
               longestToken = Math.max(longestToken, tokenWidth);
            }
         }

         measuredWidth = Math.max(measuredWidth, (int) Math.ceil((double) longestToken) + 1);
      }

      float alignOffset;
      if (style.wrap) {
         // With wrap, offsetX is the float measuredWidth minus the integer layout width, scaled by
         // the alignment factor: 180.3 − 181 at factor 0.5 gives −0.35.
         alignOffset = (float) (this.measuredWidth - measuredWidth);
         alignOffset *= this.getAlignmentFactor();
      } else {
         alignOffset = 0.0f;
      }

      this.offsetX = alignOffset;

      Layout.Alignment alignment;
      // With italic the direction is RTL, where ALIGN_NORMAL is the right edge, so "left" and
      // "right" swap to stay on their named sides.
      switch (style.align) {
         case "left":
            alignment = style.italic
                ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
            break;
         case "right":
            alignment = style.italic
                ? Layout.Alignment.ALIGN_NORMAL
                : Layout.Alignment.ALIGN_OPPOSITE;
            break;
         case "center":
            alignment = Layout.Alignment.ALIGN_CENTER;
            break;
         case "end":
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
            break;
         default:
            alignment = Layout.Alignment.ALIGN_NORMAL;
            break;
      }

      StaticLayout.Builder builder = StaticLayout.Builder.obtain(
          builtText, 0, builtText.length(), paint, measuredWidth
      );
      builder.setAlignment(alignment);
      builder.setTextDirection(style.italic ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
      builder.setIncludePad(false);

      // The extra spacing makes each line's glyph box plus extra equal getLineHeight, the height
      // the constructor uses for fitting and textHeight; it is negative when the box is taller.
      float lineHeightExtra = this.getLineHeight(fontSize) - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
      StaticLayout.Builder lineSpaced = builder.setLineSpacing(lineHeightExtra, 1.0f);
      Intrinsics.checkNotNullExpressionValue(lineSpaced, "setLineSpacing(...)");

      if (min > 0) {
         lineSpaced.setMaxLines(min);
      }
      if (ellipsize) {
         lineSpaced.setEllipsize(TextUtils.TruncateAt.END);
      }

      StaticLayout built = lineSpaced.build();
      Intrinsics.checkNotNullExpressionValue(built, "build(...)");
      return built;
   }

   public final float getLineHeight(float fontSize) {
      float lineSpacing = style.lineSpacing;
      // lineSpacing 1.5 at size 20 gives 30; 0 or less falls back to LINE_HEIGHT_FACTOR.
      Float lineSpacingVar = lineSpacing > 0.0f ? Float.valueOf(lineSpacing) : null;
      float lineSpacingFloat = lineSpacingVar != null
          ? lineSpacingVar.floatValue()
          : LINE_HEIGHT_FACTOR;
      return fontSize * lineSpacingFloat;
   }
}
