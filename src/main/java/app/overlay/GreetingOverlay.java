/*
 * Builds and drives a full-screen overlay on a root FrameLayout: a black backdrop with front and
 * back images, a dim layer with title, body, chip row and spinner, and a small pill for short
 * messages. Requests come in through enqueue, are filtered against the last request id and the
 * show queue, and are passed to a two-thread executor. Visual changes use view animations on the
 * main looper's Handler, and many of their end actions are numbered ScreenTask, DelayedAction and
 * RevealTask objects that call back into this instance. activeId gates bitmap release, so hideAll
 * clears it before releaseBitmaps can free anything. destroy sets a volatile flag and shuts both
 * executors down.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class GreetingOverlay {
   public final String baseUrl;
   public final FrameLayout backdrop;
   /**
    * Recycled and nulled by releaseBitmaps, together with frontBitmap.
    */
   public Bitmap backBitmap;
   public final FrameLayout dim;
   public Bitmap frontBitmap;
   /**
    * Starts as imageFront.
    */
   public ImageView currentImage;
   public final HashSet pendingKeys;
   public final HashSet dismissedKeys;
   public String activeId;
   public String pendingId;
   public ValueAnimator animator;
   /**
    * Absolute elapsedRealtime deadline for the pill; 0 means no hold.
    */
   public long holdUntil;
   public final PathInterpolator easeOut;
   public final FrameLayout rootLayout;
   public final ImageView imageFront;
   public final ImageView imageBack;
   public final TextView caption;
   public final LinearLayout pill;
   public final SpinnerView ring;
   public final TextView titleView;
   public final TextView bodyView;
   public final TextView chipView;
   public final LinearLayout chipRow;
   public String currentKind;
   public String greetTarget;
   public String lastGreet;
   public long lastHiddenAt;
   public String lastKey;
   /**
    * Either "bottom_left" or anything else, which showKind treats as the right side; defaults to
    * "bottom_right".
    */
   public String anchor;
   public final Context context;
   public final String token;
   public JSONObject strings;
   public final HashSet shownKeys;
   /**
    * Id of the last request passed to the executor; a repeat of it is dropped by enqueue.
    */
   public String lastRequest;
   public final ShowQueue showQueue;
   public final ScheduledExecutorService scheduler;
   public final ExecutorService executor;
   public final PollTask hideTask;
   public final Handler handler;
   /**
    * Screen size relative to 1920x1080, never below 0.3; every dp and text size is multiplied by
    * it.
    */
   public final float scale;
   public final DisplayMetrics metrics;
   /**
    * Volatile so that a true written by destroy on one thread is seen by enqueue on another.
    */
   public volatile boolean destroyed;

   public GreetingOverlay(FrameLayout root, String base, String token) {
      // Throws at once on a null base or token; root is not checked.
      Intrinsics.checkNotNullParameter(base, "base");
      Intrinsics.checkNotNullParameter(token, "token");
      this.rootLayout = root;
      this.baseUrl = base;
      this.token = token;
      Context rootContext = root.getContext();
      Intrinsics.checkNotNullExpressionValue(rootContext, "getContext(...)");
      this.context = rootContext;
      // Posted work runs on the main thread, where views may be touched.
      this.handler = new Handler(Looper.getMainLooper());
      this.scheduler = Executors.newSingleThreadScheduledExecutor();
      this.executor = Executors.newFixedThreadPool(2);
      this.showQueue = new ShowQueue();
      DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
      this.metrics = displayMetrics;
      // The smaller axis ratio keeps the layout inside both dimensions: 1280x720 gives 0.667,
      // while 480x270 gives 0.25 and is raised to 0.3 on the next line.
      float ratio = Math.min((float)displayMetrics.widthPixels / 1920.0F, (float)displayMetrics.heightPixels / 1080.0F);
      this.scale = RangesKt.coerceAtLeast(ratio, 0.3F);
      // Cubic Bezier easing with control points (0.45, 0) and (0.2, 1), used for every hide and
      // fade here.
      this.easeOut = new PathInterpolator(0.45F, 0.0F, 0.2F, 1.0F);
      new PathInterpolator(0.2F, 0.8F, 0.2F, 1.0F);
      int textColor = Color.rgb(232, 236, 241);
      int dimColor = Color.rgb(14, 24, 40);
      int accentColor = Color.rgb(34, 197, 94);
      Typeface titleFont = Typeface.create("sans-serif-medium", 0);
      Intrinsics.checkNotNullExpressionValue(titleFont, "create(...)");

      // Bundled fonts are optional; the system fonts stay in place if loading fails.
      try {
         Typeface loadedTitleFont = Typeface.createFromAsset(this.context.getAssets(), "tpl/fonts/bricolage-grotesque-latin.ttf");
         Intrinsics.checkNotNull(loadedTitleFont);
         titleFont = loadedTitleFont;
      } catch (Exception ignored) {
      }

      Typeface bodyFont = Typeface.SANS_SERIF;
      Intrinsics.checkNotNullExpressionValue(bodyFont, "SANS_SERIF");

      try {
         Typeface loadedBodyFont = Typeface.createFromAsset(this.context.getAssets(), "tpl/fonts/instrument-sans-latin.ttf");
         Intrinsics.checkNotNull(loadedBodyFont);
         bodyFont = loadedBodyFont;
      } catch (Exception ignored) {
      }

      FrameLayout backdropLayout = new FrameLayout(this.context);
      // -16777216 is 0xFF000000, opaque black.
      backdropLayout.setBackgroundColor(-16777216);
      // Hidden and fully transparent until shown, so hideAll can tell from visibility whether to
      // fade it first.
      backdropLayout.setVisibility(View.GONE);
      backdropLayout.setAlpha(0.0F);
      this.backdrop = backdropLayout;
      ImageView frontImage = new ImageView(this.context);
      frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      frontImage.setBackgroundColor(-16777216);
      this.imageFront = frontImage;
      ImageView backImage = new ImageView(this.context);
      backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      backImage.setBackgroundColor(-16777216);
      this.imageBack = backImage;
      this.currentImage = this.imageFront;
      this.caption = this.createText(bodyFont, 50.0F, textColor);
      LinearLayout pillLayout = new LinearLayout(this.context);
      pillLayout.setOrientation(LinearLayout.HORIZONTAL);
      pillLayout.setGravity(Gravity.CENTER_VERTICAL);
      pillLayout.setAlpha(0.0F);
      pillLayout.setVisibility(View.GONE);
      GradientDrawable pillBackground = new GradientDrawable();
      // A radius far larger than the view's height rounds the ends fully into a capsule.
      pillBackground.setCornerRadius(999.0F);
      pillBackground.setColor(Color.argb(170, 14, 24, 40));
      pillLayout.setBackground(pillBackground);
      // Padding is scaled like everything else; the right side gets more room than the left.
      pillLayout.setPadding(this.dp(26), this.dp(22), this.dp(42), this.dp(22));
      this.pill = pillLayout;
      FrameLayout dimLayout = new FrameLayout(this.context);
      dimLayout.setBackgroundColor(dimColor);
      dimLayout.setVisibility(View.GONE);
      this.dim = dimLayout;
      this.ring = new SpinnerView(this.dp(4), this.dp(15), accentColor, this.context);
      TextView title = this.createText(titleFont, 132.0F, textColor);
      title.setGravity(Gravity.CENTER);
      this.titleView = title;
      TextView body = this.createText(bodyFont, 52.0F, Color.argb(220, 232, 236, 241));
      body.setGravity(Gravity.CENTER);
      this.bodyView = body;
      this.chipView = this.createText(bodyFont, 26.0F, textColor);
      LinearLayout chipLayout = new LinearLayout(this.context);
      chipLayout.setOrientation(LinearLayout.HORIZONTAL);
      chipLayout.setGravity(Gravity.CENTER_VERTICAL);
      chipLayout.setAlpha(0.0F);
      GradientDrawable chipBackground = new GradientDrawable();
      chipBackground.setCornerRadius(999.0F);
      chipBackground.setColor(Color.argb(28, 255, 255, 255));
      chipLayout.setBackground(chipBackground);
      chipLayout.setPadding(this.dp(22), this.dp(14), this.dp(26), this.dp(14));
      this.chipRow = chipLayout;
      this.strings = new JSONObject();
      this.shownKeys = new HashSet();
      this.currentKind = "";
      this.pendingKeys = new HashSet();
      this.hideTask = new PollTask(4, this);
      this.anchor = "bottom_right";
      this.dismissedKeys = new HashSet();
   }

   public final void enqueue(String key, int first, int second, String extra, String requestId) {
      // A request is dropped when its id equals the last accepted one, after destroy, or when the
      // show queue does not match the key and the two numbers.
      if (!Intrinsics.areEqual(this.lastRequest, requestId) && !this.destroyed && this.showQueue.matches(key, first, second)) {
         // Recorded before the task is submitted, so a second call with the same id is dropped
         // even while the first is still running.
         this.lastRequest = requestId;
         this.executor.execute(new AckSender(this, key, first, second, extra, requestId));
      }

   }

   public final void dismissCurrent() {
      String kind = this.currentKind;
      // An empty kind means nothing is shown, which makes a second call a no-op.
      if (!Intrinsics.areEqual(kind, "")) {
         this.currentKind = "";
         this.dim.animate().alpha(0.0F).setStartDelay(0L).setDuration(700L).setInterpolator(this.easeOut).withEndAction(new ScreenTask(this, 6)).start();
         // A follow-up for a greeting is posted only when a target exists, no image is active, the
         // queue is active and that target has not already had one.
         if (Intrinsics.areEqual(kind, "greet") && this.greetTarget != null && this.activeId == null && this.showQueue.isActive() && !Intrinsics.areEqual(this.lastGreet, this.greetTarget)) {
            // Set before posting, so a repeated dismiss for the same target posts nothing again.
            this.lastGreet = this.greetTarget;
            this.handler.postDelayed(new ScreenTask(this, 7), 650L);
         }

      }
   }

   public final String buildWindowUrl() {
      char[] trimmed = new char[]{'/'};
      // Trailing slashes are stripped first, so a base of "x//" yields "x/player/window.php" with
      // a single separator.
      return StringsKt.trimEnd(this.baseUrl, trimmed) + "/player/window.php";
   }

   public final void hidePill() {
      // Cleared even when the pill is already hidden, which ends any pending hold.
      this.holdUntil = 0L;
      View pillView = this.pill;
      // 0 is View.VISIBLE; a gone pill is left alone.
      if (pillView.getVisibility() == 0) {
         // Cancelling first stops an earlier show animation from fighting this fade.
         pillView.animate().cancel();
         float offset = (float)this.dp(30);
         pillView.animate().alpha(0.0F).translationY(offset).setDuration(450L).setInterpolator(this.easeOut).withEndAction(new ScreenTask(this, 3)).start();
      }

   }

   public final void hideAll() {
      // Both ids are cleared before anything else, because releaseBitmaps does nothing while
      // activeId is set.
      this.activeId = null;
      this.pendingId = null;
      ValueAnimator running = this.animator;
      if (running != null) {
         running.cancel();
      }

      this.animator = null;
      FrameLayout backdropView = this.backdrop;
      if (backdropView.getVisibility() == 0) {
         // A visible backdrop fades out over 500 ms before its end action runs; a hidden one has
         // its bitmaps released at once.
         backdropView.animate().alpha(0.0F).setDuration(500L).setInterpolator(this.easeOut).withEndAction(new ScreenTask(this, 2)).start();
      } else {
         this.releaseBitmaps();
      }

   }

   public final TextView createText(Typeface typeface, float size, int color) {
      TextView view = new TextView(this.context);
      view.setTypeface(typeface);
      view.setTextColor(color);
      // Unit 0 is raw pixels, so the size is already scaled here: 132 at scale 0.5 becomes 66 px.
      view.setTextSize(0, size * this.scale);
      view.setIncludeFontPadding(false);
      view.setLineSpacing(0.0F, 1.08F);
      float letterSpacing;
      // Only large headline sizes such as the 132 title get slightly tighter letter spacing.
      if (size >= 90.0F) {
         letterSpacing = -0.02F;
      } else {
         letterSpacing = 0.0F;
      }

      view.setLetterSpacing(letterSpacing);
      return view;
   }

   public final String str(String key) {
      // A missing key yields an empty string, never null.
      return this.strings.optString(key, "");
   }

   /**
    * Resets and stages the dim screen for a greet, coffee or bye message, then posts the reveal
    * and, for every kind except greet, schedules the matching end action.
    */
   public final void showKind(String kind) {
      this.currentKind = kind;
      boolean greet = kind.equals("greet");
      boolean coffee = kind.equals("coffee");
      // Any kind other than "greet" or "coffee" falls back to the bye texts.
      this.titleView.setText(this.str(greet ? "greet_title" : (coffee ? "coffee_title" : "bye_title")));
      this.bodyView.setText(this.str(greet ? "greet_body" : (coffee ? "coffee_body" : "bye_body")));
      this.chipView.setText(this.str(coffee ? "coffee_chip" : "with_me"));
      // 0 is VISIBLE and 8 is GONE; only greet and coffee show the chip row.
      this.chipRow.setVisibility(greet || coffee ? 0 : 8);
      this.hidePill();
      FrameLayout dimView = this.dim;
      dimView.animate().cancel();
      // Any running fade is cancelled and the dim is forced opaque, so a dismiss that was still in
      // progress cannot hide the new message.
      dimView.setAlpha(1.0F);
      dimView.setVisibility(View.VISIBLE);
      dimView.bringToFront();
      Iterator iterator = CollectionsKt.listOf(new TextView[]{this.titleView, this.bodyView}).iterator();

      while(iterator.hasNext()) {
         TextView view = (TextView)iterator.next();
         // Title and body start invisible and 46 scaled units lower, ready for the reveal to
         // animate them up.
         view.setAlpha(0.0F);
         float offset = (float)this.dp(46);
         view.setTranslationY(offset);
      }

      SpinnerView spinner = this.ring;
      spinner.setAlpha(0.0F);
      spinner.setScaleX(0.6F);
      spinner.setScaleY(0.6F);
      LinearLayout chips = this.chipRow;
      chips.setAlpha(0.0F);
      // The chip row starts above its place, the opposite of the texts.
      chips.setTranslationY((float)this.dp(20) * -1.0F);
      int anchorX;
      if (Intrinsics.areEqual(this.anchor, "bottom_left")) {
         anchorX = this.dp(230);
      } else {
         // Any anchor other than "bottom_left" is measured from the right edge: on a 1920 px root
         // at scale 1 that is x 1690.
         anchorX = this.rootLayout.getWidth() - this.dp(230);
      }

      int anchorY = this.rootLayout.getHeight() - this.dp(130);
      // Posted to the dim view so it runs after the current layout pass, once the views have
      // sizes.
      dimView.post(new RevealTask(this, kind, anchorX, anchorY, greet, coffee));
      if (!greet) {
         // Coffee stays for 6.5 s and bye for 5.2 s; a greeting has no timer and ends through
         // dismissCurrent.
         this.handler.postDelayed(new DelayedAction(this, kind, 1), (long)(coffee ? 6500 : 5200));
      }

   }

   public final int dp(int dp) {
      // Truncated toward zero and never below 1: at scale 0.5, dp(1) gives 0 raised to 1, and
      // dp(230) gives 115.
      int scaled = (int)(this.scale * (float)dp);
      dp = scaled;
      if (scaled < 1) {
         dp = 1;
      }

      return dp;
   }

   public final void releaseBitmaps() {
      // While an image is active nothing is freed.
      if (this.activeId != null) {
         return;
      } else {
         View backdropView = this.backdrop;
         backdropView.setVisibility(View.GONE);
         // Drawables are detached before recycling, so neither view keeps a reference to a
         // recycled bitmap.
         this.imageFront.setImageDrawable(null);
         this.imageBack.setImageDrawable(null);
         Bitmap bitmap = this.frontBitmap;
         if (bitmap != null) {
            bitmap.recycle();
         }

         this.frontBitmap = null;
         bitmap = this.backBitmap;
         if (bitmap != null) {
            bitmap.recycle();
         }

         this.backBitmap = null;
      }
   }

   public final void showPill(String text, long holdMs) {
      // Empty text is ignored and leaves the current pill and hold untouched.
      if (text.length() == 0) {
         return;
      } else {
         View pillView = this.pill;
         pillView.animate().cancel();
         pillView.setVisibility(View.VISIBLE);
         pillView.bringToFront();
         // The dim is raised after the pill, so an open dim screen stays on top of it.
         this.dim.bringToFront();
         float offset = (float)this.dp(20);
         // The pill first fades out and drops by 20 scaled units over 160 ms; the end action then
         // takes the text.
         pillView.animate().alpha(0.0F).translationY(offset).setDuration(160L).withEndAction(new DelayedAction(this, text, 3)).start();
         // elapsedRealtime is unaffected by wall-clock changes, so the hold lasts holdMs whatever
         // the clock does.
         this.holdUntil = SystemClock.elapsedRealtime() + holdMs;
      }
   }

   public final void destroy() {
      // Set first so any enqueue that arrives during shutdown is dropped.
      this.destroyed = true;
      // shutdownNow interrupts running work and discards queued tasks in both pools.
      this.scheduler.shutdownNow();
      this.executor.shutdownNow();
      // counter is bumped only when lastText (the QR text) actually changes to empty.
      if (!"".equals(AppUtils.lastText)) {
         AppUtils.lastText = "";
         AppUtils.counter++;
      }

      // The final view cleanup is posted to the main thread, since destroy may be called from
      // another one.
      this.handler.post(new ScreenTask(this, 0));
   }
}
