/*
 * Single Runnable that carries out one of several GreetingOverlay actions chosen by an integer
 * code. 0 tears the overlay down, 1 stops the ring pulse, 2 releases bitmaps, 3 hides the pill,
 * and 4 builds the view tree and then posts the hide task. 5 polls the server state, 6 hides the
 * dim layer when no kind is set, and 7 shows the listening pill. Every other code, including the 8
 * that action 5 posts, clears the queue, hides everything and resets the shared last text. Action
 * 5 does a blocking HTTP fetch and passes its results back through the overlay handler, while the
 * other actions work on the views directly.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONObject;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ScreenTask implements Runnable {
    public final int action;
    public final GreetingOverlay overlay;

    public ScreenTask(GreetingOverlay greetingOverlay, int action) {
        this.action = action;
        this.overlay = greetingOverlay;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                GreetingOverlay overlay = this.overlay;
                // A null token removes every pending callback and message, so no queued overlay
                // work runs after teardown.
                overlay.handler.removeCallbacksAndMessages(null);
                ValueAnimator animator = overlay.animator;
                if (animator != null) animator.cancel();
                SpinnerView ring = overlay.ring;
                ring.spinAnimator.cancel();
                ValueAnimator pulse = ring.pulseAnimator;
                if (pulse != null) pulse.cancel();
                overlay.showQueue.clear();
                overlay.activeId = null;
                overlay.pendingId = null;
                // The three top-level containers are detached from the root layout; the children
                // inside them stay in place.
                for (ViewGroup view : (List<ViewGroup>) CollectionsKt.listOf(new ViewGroup[] { overlay.backdrop, overlay.pill, overlay.dim })) {
                    overlay.rootLayout.removeView(view);
                }
                // The image views drop their drawables before the bitmaps are recycled, so they
                // never draw a recycled bitmap.
                overlay.imageFront.setImageDrawable(null);
                overlay.imageBack.setImageDrawable(null);

                Bitmap front = overlay.frontBitmap;
                if (front != null) front.recycle();
                overlay.frontBitmap = null;

                Bitmap back = overlay.backBitmap;
                if (back != null) back.recycle();
                overlay.backBitmap = null;
                return;
            }
            case 1: {
                GreetingOverlay overlay = this.overlay;
                overlay.ring.setPulsing(false);
                return;
            }
            case 2: {
                GreetingOverlay overlay = this.overlay;
                overlay.releaseBitmaps();
                return;
            }
            case 3: {
                GreetingOverlay overlay = this.overlay;
                overlay.pill.setVisibility(View.GONE);
                return;
            }
            case 4: {
                GreetingOverlay overlay = this.overlay;
                // Building is skipped once the overlay is destroyed.
                if (overlay.destroyed) return;
                overlay.backdrop.addView(overlay.imageFront, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // In a FrameLayout later children are drawn on top, so imageBack covers
                // imageFront.
                overlay.backdrop.addView(overlay.imageBack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                overlay.rootLayout.addView(overlay.backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ViewGroup viewGroupPill = overlay.pill;
                Context context = overlay.context;
                int rgb = Color.rgb(211, 168, 103);
                float ringStroke = overlay.dp(3);
                float ringGap = overlay.dp(8);
                SpinnerView pillSpinner = new SpinnerView(ringStroke, ringGap, rgb, context);
                int pillSpinnerWidth = overlay.dp(54);
                int pillSpinnerHeight = overlay.dp(54);
                viewGroupPill.addView(pillSpinner, new LinearLayout.LayoutParams(pillSpinnerWidth, pillSpinnerHeight));
                ViewGroup viewGroupPill2 = overlay.pill;
                TextView textView = overlay.caption;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = overlay.dp(22);
                viewGroupPill2.addView(textView, layoutParams);
                ViewGroup viewGroup = overlay.rootLayout;
                LinearLayout linearLayout = overlay.pill;
                // 8388691 is Gravity.BOTTOM | Gravity.START, which puts the pill in the
                // bottom-start corner with 56 dp margins.
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8388691);
                layoutParams2.setMargins(overlay.dp(56), 0, overlay.dp(56), overlay.dp(56));
                viewGroup.addView(linearLayout, layoutParams2);
                Context context2 = overlay.context;
                LinearLayout linearLayout2 = new LinearLayout(context2);
                linearLayout2.setOrientation(LinearLayout.VERTICAL);
                linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
                SpinnerView spinnerView = overlay.ring;
                int ringWidth = overlay.dp(150);
                int ringHeight = overlay.dp(150);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ringWidth, ringHeight);
                layoutParams3.bottomMargin = overlay.dp(40);
                linearLayout2.addView(spinnerView, layoutParams3);
                linearLayout2.addView(overlay.titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView textView2 = overlay.bodyView;
                int bodyWidth = overlay.dp(1400);
                // -2 is WRAP_CONTENT, so the body text is 1400 dp wide and as tall as its content.
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(bodyWidth, -2);
                layoutParams4.topMargin = overlay.dp(30);
                linearLayout2.addView(textView2, layoutParams4);
                // 17 is Gravity.CENTER, which centres the ring, title and body column inside the
                // dim layer.
                overlay.dim.addView(linearLayout2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));
                ViewGroup viewGroup2 = overlay.chipRow;
                Context context3 = overlay.context;
                View view = new View(context3);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // Shape 1 is GradientDrawable.OVAL, so this view is a green dot 14 dp across.
                gradientDrawable.setShape(1);
                gradientDrawable.setColor(Color.rgb(74, 222, 128));
                view.setBackground(gradientDrawable);
                int dotWidth = overlay.dp(14);
                int dotHeight = overlay.dp(14);
                viewGroup2.addView(view, new LinearLayout.LayoutParams(dotWidth, dotHeight));
                ViewGroup viewGroup3 = overlay.chipRow;
                TextView textView3 = overlay.chipView;
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams5.leftMargin = overlay.dp(16);
                viewGroup3.addView(textView3, layoutParams5);
                ViewGroup viewGroup4 = overlay.dim;
                LinearLayout linearLayout3 = overlay.chipRow;
                // 8388661 is Gravity.TOP | Gravity.END, which puts the chip row in the top-end
                // corner.
                FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8388661);
                layoutParams6.setMargins(0, overlay.dp(56), overlay.dp(64), 0);
                viewGroup4.addView(linearLayout3, layoutParams6);
                overlay.rootLayout.addView(overlay.dim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Once the tree is attached, the hide task is posted, so the overlay starts out in
                // its hidden state.
                overlay.handler.post(overlay.hideTask);
                return;
            }
            case 5: {
                GreetingOverlay overlay = this.overlay;
                if (overlay.destroyed) return;
                try {
                    long startedAt = SystemClock.elapsedRealtime();
                    HttpFetcher httpFetcher = new HttpFetcher(262144);
                    // The state endpoint is the overlay's window URL with the op=state query,
                    // fetched with the overlay token in a request header.
                    String url = overlay.buildWindowUrl() + "?op=state&v=373";
                    FetchResponse response = httpFetcher.fetch(url, MapsKt.mapOf(new kotlin.Pair("X-Noviera-Token", overlay.token)));
                    if (response.status == 200) {
                        byte[] body = response.body;
                        Charset charset = Charsets.UTF_8;
                        // The body is decoded as UTF-8 and parsed as JSON; a parse failure lands
                        // in the catch below.
                        JSONObject state = new JSONObject(new String(body, charset));
                        // The parsed state and the fetch start time are handed to the overlay
                        // handler, so the update runs there and not on this thread.
                        overlay.handler.post(new StateUpdateTask(overlay, state, startedAt));
                        return;
                    } else {
                        // Only 401, 403 and 404 post action 8, which clears and hides the overlay.
                        // Other non-200 statuses post nothing.
                        if (CollectionsKt.listOf(new Integer[] { 401, 403, 404 }).contains(Integer.valueOf(response.status))) {
                            overlay.handler.post(new ScreenTask(overlay, 8));
                        }
                        return;
                    }
                } catch (Exception ignored) {
                    return;
                }
            }
            case 6: {
                GreetingOverlay overlay = this.overlay;
                // The dim layer is hidden only when currentKind is empty; any other kind leaves it
                // as it is.
                if ("".equals(overlay.currentKind)) {
                    overlay.dim.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            case 7: {
                GreetingOverlay overlay = this.overlay;
                // The listening pill appears only when no greeting is active and a greet target
                // exists, and it stays for 9000 ms.
                if (overlay.activeId != null || overlay.greetTarget == null) return;
                String line = overlay.str("listening");
                overlay.showPill(line, 9000L);
                return;
            }
            // This branch handles code 8 and any other unmatched code. The shared counter is
            // bumped only when lastText was not already empty.
            default: {
                GreetingOverlay overlay = this.overlay;
                if (overlay.destroyed) return;
                overlay.showQueue.clear();
                overlay.hideAll();
                if ("".equals(AppUtils.lastText)) return;
                AppUtils.lastText = "";
                AppUtils.counter++;
                return;
            }
        }
    }
}
