/*
 * Runnable whose kind picks one of five jobs that share the owner, firstArg and secondArg slots,
 * each cast in run to the type its kind expects. Kind 0 reports host and menu sizes as an
 * "orbit_open" event. Kind 1 downloads, crops and stores a logo image. Kind 2 removes a view from
 * the activity's root. Kind 3 forwards a video event into a WebView page, and any other kind
 * uploads a report through a FilmPlayerView. Callers must pass arguments whose runtime types match
 * the kind, or the casts throw ClassCastException.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import no.noviera.player.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class BackgroundTask implements Runnable {
	public final int kind;
	public final Object firstArg;
	public final Object owner;
	public final Object secondArg;

	public BackgroundTask(Object owner, Object firstArg, Object secondArg, int kind) {
		super();
		this.kind = kind;
		this.firstArg = firstArg;
		this.owner = owner;
		this.secondArg = secondArg;
	}

	/**
	 * Fixes kind 2; host may be null, and then run removes bar instead.
	 */
	public BackgroundTask(FrameLayout host, MainActivity activity, View bar) {
		super();
		this.kind = 2;
		this.firstArg = host;
		this.owner = activity;
		this.secondArg = bar;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		case 0: {
			MainActivity current = MainActivity.currentActivity;
			MainActivity activity = (MainActivity) this.owner;
			Intrinsics.checkNotNullParameter(activity, "this$0");
			FrameLayout host = (FrameLayout) this.firstArg;
			Intrinsics.checkNotNullParameter(host, "$host");
			WheelMenuView menu = (WheelMenuView) this.secondArg;
			Intrinsics.checkNotNullParameter(menu, "$om");
			JSONObject details;
			try {
				// Builds the payload by chaining put calls on the object adHelper returns, adding
				// host size and rotation, menu size, and whether the menu is attached to a window.
				details = activity.adHelper().put("host_w", host.getWidth()).put("host_h", host.getHeight())
						.put("host_rot", (double) host.getRotation()).put("om_w", menu.getWidth())
						.put("om_h", menu.getHeight()).put("attached", menu.isAttachedToWindow());
			} catch (JSONException e) {
				// JSONException is checked, so sneakyThrow rethrows it unchanged and run, which
				// cannot declare it, still propagates the failure.
				throw sneakyThrow(e);
			}
			Intrinsics.checkNotNullExpressionValue(details, "put(...)");
			activity.reportEvent("orbit_open", details);
			break;
		}
		case 1: {
			MainActivity activity = (MainActivity) this.owner;
			String path = (String) this.firstArg;
			File logoFile = (File) this.secondArg;
			MainActivity current = MainActivity.currentActivity;
			Intrinsics.checkNotNullParameter(activity, "this$0");
			Intrinsics.checkNotNullParameter(path, "$path");
			Intrinsics.checkNotNullParameter(logoFile, "$f");
			InputStream input = null;
			Bitmap bar = null;
			Bitmap fullBitmap = null;
			HttpURLConnection connection = null;
			// Any exception from connecting, decoding or writing is swallowed, so a failed
			// download ends silently and only the connection is cleaned up.
			try {

				// The app id is added with '&' as one more query parameter after the given path.
				connection = activity
						.openConnection(MainActivity.baseUrl() + path + "&app_id=" + Uri.encode("com.example.app"));
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(15000);
				// Any status other than 200 skips decoding and storage; the connection is still
				// disconnected in finally.
				if (connection.getResponseCode() == 200) {
					input = connection.getInputStream();
					try {

						fullBitmap = BitmapFactory.decodeStream(input);
					} catch (Throwable error) {
						try {
							throw error;
						} catch (Throwable rethrown) {
							// closeFinally closes the stream and attaches any close failure to the
							// original error before it is rethrown.
							CloseableKt.closeFinally(input, error);
							throw rethrown;
						}
					}
					CloseableKt.closeFinally(input, null);
					if (fullBitmap != null) {
						bar = MainActivity.cropBitmap(fullBitmap);
					}
					if (bar != null) {
						// The PNG is written to a temporary file and then renamed over logoFile,
						// so logoFile never holds a half-written image.
						File tmp = new File(activity.getFilesDir(), "bar_logo.tmp");
						FileOutputStream fileOut = new FileOutputStream(tmp);
						try {
							bar.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
						} catch (Throwable error) {
							try {
								throw error;
							} catch (Throwable rethrown) {
								CloseableKt.closeFinally(fileOut, error);
								throw rethrown;
							}
						}
						CloseableKt.closeFinally(fileOut, null);
						tmp.renameTo(logoFile);
						// The path is saved only after the rename, and the held bitmap is dropped; the banner draws the new one.
						activity.prefs.edit().putString("bar_logo", path).apply();
						activity.barBitmap = null;
						activity.banner.postInvalidate();
						bar.recycle();
					}
					// The source bitmap is recycled even when cropping produced nothing.
					if (fullBitmap != null) {
						fullBitmap.recycle();
					}
				}
			} catch (Exception e) {
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			break;
		}
		case 2: {
			MainActivity current = MainActivity.currentActivity;
			MainActivity dash = (MainActivity) this.owner;
			Intrinsics.checkNotNullParameter(dash, "this$0");
			View bar = (View) this.secondArg;
			Intrinsics.checkNotNullParameter(bar, "$bar");
			FrameLayout host = (FrameLayout) this.firstArg;
			// With a host, the whole host is removed from rootView; otherwise only bar is removed.
			if (host != null)
				dash.rootView.removeView(host);
			else
				dash.rootView.removeView(bar);
			break;
		}
		case 3: {
			VideoOverlay overlay = (VideoOverlay) this.owner;
			Intrinsics.checkNotNullParameter(overlay, "this$0");
			String id = (String) this.firstArg;
			Intrinsics.checkNotNullParameter(id, "$id");
			String ev = (String) this.secondArg;
			Intrinsics.checkNotNullParameter(ev, "$ev");
			// Both arguments are JSON-quoted, so any characters in id or ev become valid
			// JavaScript string literals. The && guard skips the call when the page defines no
			// handler.
			try {
				((WebView) overlay.webView).evaluateJavascript("window.nvNativeVideoEvent&&window.nvNativeVideoEvent("
						+ JSONObject.quote(id) + "," + JSONObject.quote(ev) + ")", null);
			} catch (Exception e) {
			}
			break;
		}
		default: {
			FilmPlayerView player = (FilmPlayerView) this.owner;
			String first = (String) this.firstArg;
			String second = (String) this.secondArg;
			Intrinsics.checkNotNullParameter(player, "this$0");
			Intrinsics.checkNotNullParameter(first, "$b");
			Intrinsics.checkNotNullParameter(second, "$t");
			// Upload errors of any kind are ignored.
			try {
				player.reportQueue().upload(first, second);
			} catch (Throwable ignored) {
			}
			// The flag is reset even when upload throws.
			player.reportSent = false;
			break;
		}
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception is thrown as is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
