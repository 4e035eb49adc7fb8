/*
 * Produces Typeface objects for text roles from font files bundled under tpl/fonts, falling back
 * to system families. getTypeface normalizes weight, size, width and optical size into a string
 * key and returns the cached Typeface for it. On a miss it tries, in order, an Arabic family with
 * a Latin companion in a custom fallback chain, one asset file with variation settings, and
 * finally fallbackTypeface; non-Arabic mono goes straight to the system monospace family.
 * loadFamily serves the custom-fallback step. Whatever is produced, fallback included, is stored,
 * so a failed asset load is not retried for that key.
 */
package app.overlay;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;


import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

public final class TypefaceFactory {

    public final AssetManager assets;
    /**
     * Keyed by the string built in getTypeface; entries are only ever added.
     */
    public final HashMap typefaceCache;
    /**
     * Ascending, so ties in the nearest-size search resolve to the smaller size.
     */
    public final int[] fontSizes;
    public final String arabicFontPattern;
    public final String displayFontFile;
    public final String fontDir;
    public final String sansFontFile;
    public final String serifFontFile;
    public final String serifItalicFontFile;
    public final boolean variableFont;

    public TypefaceFactory(AssetManager assetManager, String arabicPattern, int defaults) {
        // When bit 16 of defaults is set, the given pattern is replaced by the bundled one, whose
        // %d takes a weight in hundreds.
        if ((defaults & 16) != 0) {
            arabicPattern = "NotoSansArabic-%d.ttf";
        }
        this.assets = assetManager;
        this.fontDir = "tpl/fonts";
        this.displayFontFile = "bricolage-grotesque-latin.ttf";
        this.sansFontFile = "instrument-sans-latin.ttf";
        this.arabicFontPattern = arabicPattern;
        this.serifFontFile = "Fraunces.ttf";
        this.serifItalicFontFile = "Fraunces-Italic.ttf";
        // A pattern without a weight placeholder points at a single variable font file.
        this.variableFont = arabicPattern != null && !StringsKt.contains(arabicPattern, "%d", false);
        this.typefaceCache = new HashMap();
        this.fontSizes = new int[]{12, 14, 18, 24, 32, 40, 56, 72, 96};
    }

    /**
     * API 28 and later pass the exact weight; older levels only know bold or not, so weight 600
     * and up maps to BOLD and italic adds ITALIC, e.g. weight 700 italic gives style 3,
     * BOLD_ITALIC.
     */
    public static Typeface fallbackTypeface(int weight, boolean serif, boolean italic) {
        boolean italicStyle = true;
        Typeface typeface = serif ? Typeface.SERIF : Typeface.SANS_SERIF;
        if (Build.VERSION.SDK_INT >= 28) {
            typeface = Typeface.create(typeface, weight, italic);
        } else {
            int boldStyle = weight >= 600 ? 1 : 0;
            if (!italic) {
                italicStyle = false;
            }
            typeface = Typeface.create(typeface, boldStyle | (italicStyle ? 2 : 0));
        }
        Intrinsics.checkNotNullExpressionValue(typeface, "create(...)");
        return typeface;
    }

    /**
     * Bit 16 of defaults forces upright text; width and optical size are always left unset.
     */
    public static Typeface getTypefaceDefault(TypefaceFactory typefaceFactory, String role, int weight, boolean arabic, float size, boolean italic, int defaults) {
        if ((defaults & 16) != 0) {
            italic = false;
        }
        return typefaceFactory.getTypeface(role, weight, arabic, size, italic, null, null);
    }

    /**
     * Builds a single-font family from an asset with the given weight and slant, 1 for italic; it
     * may throw IOException, which getTypeface catches.
     */
    public static final FontFamily loadFamily(AssetManager assetManager, TypefaceFactory typefaceFactory, int opticalSize, String fileName, String variationSettings, int weight, boolean italic) throws IOException {
        FontFactory.noOp();
        Font.Builder builder = FontFactory.newFontBuilder(assetManager, typefaceFactory.fontDir + "/" + fileName);
        // Settings that mention an optical size are only applied when one is known.
        if (variationSettings != null && (opticalSize > 0 || !StringsKt.contains(variationSettings, "opsz", false))) {
            FontFactory.setVariationSettings(builder, variationSettings);
        }
        FontFactory.skip();
        Font build = builder.setWeight(weight).setSlant(italic ? 1 : 0).build();
        FontFamily build2 = FontFactory.newFontFamilyBuilder(build).build();
        Intrinsics.checkNotNullExpressionValue(build2, "build(...)");
        return build2;
    }

    public final Typeface getTypeface(String role, int weight, boolean arabic, float size, boolean italic, Float width, Float opticalSize) {
        String widthKey;
        String opszKey;
        String fileName;
        Intrinsics.checkNotNullParameter(role, "role");
        // Weight is clamped to 100..900, so 950 and 900 share a cache entry.
        int clampedWeight = RangesKt.coerceIn(weight, 100, 900);
        boolean useSerif = !arabic && role.equals("serif");
        int opsz = 0;
        // opsz stays 0 for a non-positive size. Serif rounds and clamps to 9..144, so 10.4 gives
        // 10 and 200 gives 144; other roles snap to fontSizes.
        if (!(size <= 0.0f)) {
            if (role.equals("serif")) {
                opsz = RangesKt.coerceIn(Math.round(size), 9, 144);
            } else if (!(this.fontSizes.length == 0)) {
                // Snap to the nearest size the sans fonts are tuned for.
                int nearest = this.fontSizes[0];
                int lastIndex = this.fontSizes.length - 1;
                if (lastIndex != 0) {
                    float nearestDistance = Math.abs(nearest - size);
                    IntIterator iterator = new IntRange(1, lastIndex).iterator();
                    while (iterator.hasNext()) {
                        int candidate = this.fontSizes[iterator.nextInt()];
                        float distance = Math.abs(candidate - size);
                        // Only a strictly smaller distance replaces the pick, so size 16, equally
                        // far from 14 and 18, keeps 14; size 100 gives 96.
                        if (Float.compare(nearestDistance, distance) > 0) {
                            nearest = candidate;
                            nearestDistance = distance;
                        }
                    }
                }
                opsz = nearest;
            }
        }
        Float opszAxis = null;
        // An explicit width survives only for non-Arabic text within 75..100, and an explicit
        // optical size only within 12..144; anything else, NaN and infinities included, is
        // dropped.
        if (width != null) {
            float floatValue = width.floatValue();
            if (arabic || Float.isInfinite(floatValue) || Float.isNaN(floatValue) || !(75.0f <= floatValue && floatValue <= 100.0f)) {
                width = null;
            }
        }
        if (opticalSize != null) {
            float floatValue2 = opticalSize.floatValue();
            if (!arabic && !Float.isInfinite(floatValue2) && !Float.isNaN(floatValue2) && 12.0f <= floatValue2 && floatValue2 <= 144.0f) {
                opszAxis = opticalSize;
            }
        }
        String arabicPrefix = arabic ? "ar-" : "";
        String italicKey = italic ? "|i" : "";
        if (width == null || (widthKey = "|wdth=" + width.floatValue()) == null) {
            widthKey = "";
        }
        if (opszAxis == null || (opszKey = "|opsz=" + opszAxis.floatValue()) == null) {
            opszKey = "";
        }
        // Example keys: sans weight 500 at size 15 gives sans|500|14; Arabic italic serif weight
        // 700 at size 20 gives ar-serif|700|20|i. Width and optical-size parts appear only when
        // kept above.
        String cacheKey = arabicPrefix + role + "|" + clampedWeight + "|" + opsz + italicKey + widthKey + opszKey;
        HashMap map = this.typefaceCache;
        Typeface typeface = (Typeface) map.get(cacheKey);
        if (typeface == null) {
            // Non-Arabic mono skips the assets and uses the system monospace family in the final
            // branches.
            if (!role.equals("mono") || arabic) {
                AssetManager assetManager = this.assets;
                String sansFile = this.sansFontFile;
                String serifFile = this.serifFontFile;
                String serifItalicFile = this.serifItalicFontFile;
                String arabicPattern = this.arabicFontPattern;
                typeface = null;
                // Arabic text gets a Latin family alongside it as a custom fallback.
                if (Build.VERSION.SDK_INT >= 29 && arabic && assetManager != null && arabicPattern != null) {
                    // Any failure in this block leaves typeface null, so the single-file path
                    // below takes over.
                    try {
                        // The Arabic weight is clamped to 400..800 and rounded to hundreds before
                        // filling %d: 450 gives 500, 350 gives 400.
                        int arabicWeight = RangesKt.coerceIn(clampedWeight, 400, 800);
                        if (StringsKt.contains(arabicPattern, "%d", false)) {
                            fileName = String.format(arabicPattern, Arrays.copyOf(new Object[]{Integer.valueOf((100 * Math.round(arabicWeight / 100.0f)))}, 1));
                        } else {
                            fileName = arabicPattern;
                        }
                        // A variable Arabic file gets the exact weight as a wght axis; a
                        // per-weight file gets no variation settings.
                        String arabicVariation = this.variableFont ? "'wght' " + clampedWeight : null;
                        FontFamily arabicFamily = loadFamily(assetManager, this, opsz, fileName, arabicVariation, clampedWeight, false);
                        String latinFile;
                        // The Latin companion is the serif file matching italic for serif, and the
                        // sans file for every other role, display included.
                        if (role.equals("serif")) {
                            latinFile = italic ? serifItalicFile : serifFile;
                        } else {
                            latinFile = sansFile;
                        }
                        if (latinFile != null) {
                            // opsz here is the snapped size; when it is 0, loadFamily drops this
                            // whole string, wght included, because it mentions opsz.
                            String latinVariation = "'wght' " + clampedWeight + ", 'opsz' " + opsz;
                            boolean serifItalic = role.equals("serif") && italic;
                            FontFamily latinFamily = loadFamily(assetManager, this, opsz, latinFile, latinVariation, clampedWeight, serifItalic);
                            // Serif text leads with the Latin family and falls back to Arabic;
                            // other roles lead with Arabic.
                            FontFamily primaryFamily = role.equals("serif") ? latinFamily : arabicFamily;
                            FontFamily secondaryFamily = role.equals("serif") ? arabicFamily : latinFamily;
                            FontFactory.idle();
                            Typeface.CustomFallbackBuilder builder = FontFactory.withSystemFallback(FontFactory.newCustomFallbackBuilder(primaryFamily).addCustomFallback(secondaryFamily));
                            FontFactory.pass();
                            typeface = builder.setStyle(FontFactory.newFontStyle(clampedWeight, serifItalic ? 1 : 0)).build();
                        }
                    } catch (Throwable unused) {
                    }
                }
                if (typeface == null) {
                    if (arabic) {
                        // Same Arabic file choice as above; with no pattern the file is null and
                        // the system fallback is used.
                        fileName = arabicPattern != null ? StringsKt.contains(arabicPattern, "%d", false) ? String.format(arabicPattern, Arrays.copyOf(new Object[]{Integer.valueOf((100 * Math.round(RangesKt.coerceIn(clampedWeight, 400, 800) / 100.0f)))}, 1)) : arabicPattern : null;
                    } else if (useSerif) {
                        fileName = italic ? serifItalicFile : serifFile;
                    } else {
                        fileName = role.equals("display") ? this.displayFontFile : sansFile;
                    }
                    if (assetManager != null && fileName != null) {
                        try {
                            // Below API 26 the file is loaded as is, with no weight or axis
                            // settings.
                            if (Build.VERSION.SDK_INT < 26) {
                                Typeface createFromAsset = Typeface.createFromAsset(assetManager, this.fontDir + "/" + fileName);
                                Intrinsics.checkNotNullExpressionValue(createFromAsset, "createFromAsset(...)");
                                typeface = createFromAsset;
                            } else {
                                String opszSetting;
                                // An explicit optical size overrides the snapped one and prints as
                                // a float: weight 500 at size 15 gives 'wght' 500, 'opsz' 14,
                                // while opticalSize 14 with width 87.5 gives 'wght' 500, 'opsz'
                                // 14.0, 'wdth' 87.5.
                                if (opszAxis == null || (opszSetting = ", 'opsz' " + opszAxis.floatValue()) == null) {
                                    if (opsz > 0) {
                                        opszSetting = ", 'opsz' " + opsz;
                                    } else {
                                        opszSetting = "";
                                    }
                                }
                                String widthSetting;
                                if (width == null || (widthSetting = ", 'wdth' " + width.floatValue()) == null) {
                                    widthSetting = "";
                                }
                                String variationSettings = "'wght' " + clampedWeight + opszSetting + widthSetting;
                                SystemUtils.warmUp();
                                typeface = SystemUtils.newTypefaceBuilder(assetManager, this.fontDir + "/" + fileName).setFontVariationSettings(variationSettings).setWeight(clampedWeight).build();
                                if (typeface == null) {
                                    typeface = fallbackTypeface(clampedWeight, useSerif, italic);
                                }
                            }
                        } catch (Exception unused2) {
                        }
                    }
                    // Covers a missing asset manager or file name and any exception swallowed
                    // above.
                    if (typeface == null) {
                        typeface = fallbackTypeface(clampedWeight, useSerif, italic);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 28) {
                // Mono keeps the exact weight on API 28 and later, and falls back to bold-or-not
                // and italic bits below that.
                typeface = Typeface.create(Typeface.MONOSPACE, clampedWeight, italic);
                Intrinsics.checkNotNull(typeface);
            } else {
                typeface = Typeface.create(Typeface.MONOSPACE, (clampedWeight >= 600 ? 1 : 0) | (italic ? 2 : 0));
                Intrinsics.checkNotNull(typeface);
            }
            map.put(cacheKey, typeface);
        }
        return typeface;
    }
}
