package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.overlay.AutoSizeTextLayout;
import app.overlay.CyclicTimeline;
import app.overlay.LangSetting;
import app.overlay.LayoutInfo;
import app.overlay.LayoutRect;
import app.overlay.MediaOptions;
import app.overlay.PlayerUtil;
import app.overlay.SceneSpec;
import app.overlay.SubtitleStyle;
import app.overlay.TransitionMetrics;
import app.overlay.TransitionSpec;
import app.overlay.TypefaceFactory;

/** The rules job 37 rests on: timeline and transition timing, easing, grid cells, text fitting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilmRulesTest {

    private static TransitionMetrics transition(String type, float ms, Float exitMs) {
        return new TransitionMetrics(new TransitionSpec(type, ms, "inout", "start", 0.04f, 0.3f, "diagonal",
                0.5f, 0.5f, 0.62f, 0.52f, "highlight", "accent", exitMs), 350f);
    }

    private static SceneSpec scene(String key, float start, float dur, TransitionMetrics tr, LangSetting... langs) {
        return new SceneSpec(key, key, start, dur, Arrays.asList(langs), tr, 350f, null, null, null, null, null, null,
                false, false, null);
    }

    @Test
    public void timelinePicksTheSceneOrTheTransitionAroundEachStartAndWraps() {
        ArrayList segments = new ArrayList<>(Arrays.asList(
                scene("a", 0, 8000, transition("none", 0, null), new LangSetting("en", 0), new LangSetting("nb", 4000)),
                scene("b", 8000, 6000, transition("crossfade_light", 900, null), new LangSetting("en", 8000))));
        CyclicTimeline tl = new CyclicTimeline(segments, 14000, 520);
        LayoutInfo at = new LayoutInfo();
        tl.locate(3000, at);
        assertEquals("a", at.primary.style.key);
        tl.locate(7600, at); // b's transition runs 7550..8450
        assertNull(at.primary);
        assertEquals("a", at.secondary.style.key);
        assertEquals("b", at.tertiary.style.key);
        assertEquals(50f, at.scale, 0.01f);
        tl.locate(8460, at);
        assertEquals("b", at.primary.style.key);
        tl.locate(14000 + 100, at); // next period; a's "none" transition never runs
        assertEquals("a", at.primary.style.key);

        MediaOptions lang = new MediaOptions(); // nb starts at 4000: fades from 4000 - 390, switches at 4000 - 78
        tl.findSegment(tl.segmentAt(0), 2000, lang);
        assertEquals("en", lang.language);
        tl.findSegment(tl.segmentAt(0), 3700, lang);
        assertTrue(lang.transitioning);
        assertEquals("en", lang.language);
        assertEquals("en", lang.fadeFromLanguage);
        tl.findSegment(tl.segmentAt(0), 3950, lang);
        assertEquals("nb", lang.language);
    }

    @Test
    public void transitionTimingIsCentredOnTheSceneStart() {
        TransitionMetrics m = transition("crossfade_light", 900, 300f);
        assertEquals(450f, m.half, 0f);
        assertEquals(350f, m.offsetMs, 0f); // the scene lead, at most half
        assertEquals(225f - 350f, m.offset, 0f);
        assertEquals(600f, m.gap, 0f); // the outgoing items leave exit_ms before the end
        assertEquals(0f, transition("none", 0, null).baseSize, 0f);
        assertEquals(100f, transition("veil", 200, null).offsetMs, 0f);
    }

    @Test
    public void easingsRunFromZeroToOne() {
        for (String e : new String[]{"linear", "in", "out", "inout", "sine", "out_back", "glide", "leave", "fade"}) {
            assertEquals(e, 0f, PlayerUtil.applyEasing(e, -1f), 0.01f);
            assertEquals(e, 1f, PlayerUtil.applyEasing(e, 2f), 0.01f);
        }
        assertEquals(0.5f, PlayerUtil.applyEasing("inout", 0.5f), 0.001f);
        assertEquals(0.125f, PlayerUtil.applyEasing("in", 0.5f), 0.001f);
        assertEquals(0.875f, PlayerUtil.applyEasing("out", 0.5f), 0.001f);
        assertTrue(PlayerUtil.applyEasing("out_back", 0.8f) > 1f);
    }

    @Test
    public void gridCellsFillRowsAndCentreTheLastOne() {
        ArrayList<LayoutRect> cells = PlayerUtil.gridCells(5, 0, 0, 1000, 500, 3, 2, 50, 50, true);
        assertEquals(300f, cells.get(0).width, 0f);
        assertEquals(225f, cells.get(0).height, 0f);
        assertEquals(150f, cells.get(0).centerX, 0f);
        assertEquals(850f, cells.get(2).centerX, 0f);
        assertEquals(387.5f, cells.get(3).centerY, 0f);
        assertEquals(325f, cells.get(3).centerX, 0f); // two cells in the last row, centred
        assertEquals(675f, cells.get(4).centerX, 0f);
        assertEquals(150f, PlayerUtil.gridCells(5, 0, 0, 1000, 500, 3, 2, 50, 50, false).get(3).centerX, 0f);
    }

    @Test
    public void textShrinksToItsBoxButNotBelowItsMinimum() {
        TypefaceFactory fonts = new TypefaceFactory(RuntimeEnvironment.getApplication().getAssets(),
                "NotoSansArabic-%d.ttf", 110);
        SubtitleStyle style = new SubtitleStyle();
        style.text = "Now serving number forty two at counter seven";
        style.width = 100f;      // start size
        style.textSize = 40f;    // minimum size
        style.positionX = 600f;  // box
        style.positionY = 240f;
        AutoSizeTextLayout fit = new AutoSizeTextLayout(style, fonts);
        assertTrue(fit.fontSize < 100f && fit.fontSize >= 40f);
        assertTrue(fit.layout.getLineCount() * fit.getLineHeight(fit.fontSize) <= 240f + 0.01f);

        style.positionY = 50f;   // not even two lines at the minimum: one line, ellipsized
        AutoSizeTextLayout cut = new AutoSizeTextLayout(style, fonts);
        assertEquals(40f, cut.fontSize, 0f);
        assertEquals(1, cut.layout.getLineCount());
    }
}
