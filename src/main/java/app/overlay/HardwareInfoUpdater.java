/*
 * Resolves a GPU name from the diagnostics status JSON, then posts a DeviceInfoUpdater carrying
 * that name, the status and all captured views onto the owner's mainHandler. When the status gives
 * no name, a locally read GL renderer string cached in PlayerUtil.lastReason is used instead. The
 * views are only carried through and are not touched here.
 */
package app.overlay;

import android.widget.TextView;


import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class HardwareInfoUpdater implements Runnable {
    public final int index;
    public final TextView nameView;
    public final TextView locationView;
    /**
     * Passed to DeviceInfoUpdater as the same Ref object, so writes to its element are shared with
     * whoever created it.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef newestVersion;
    public final TextView updateView;
    public final OverlayMenu owner;
    public final TextView gpuRow;
    public final TextView layoutView;
    public final TextView numberView;
    public final ArcProgressView dataSource;
    public final TextView stateView;
    public final String unsetText;

    public HardwareInfoUpdater(OverlayMenu owner, int index, TextView nameView, String unsetText, TextView locationView, TextView gpuRow, TextView numberView, TextView layoutView, TextView stateView, ArcProgressView arcProgressView, kotlin.jvm.internal.Ref.ObjectRef newestVersion, TextView updateView) {
        this.owner = owner;
        this.index = index;
        this.nameView = nameView;
        this.unsetText = unsetText;
        this.locationView = locationView;
        this.gpuRow = gpuRow;
        this.numberView = numberView;
        this.layoutView = layoutView;
        this.stateView = stateView;
        this.dataSource = arcProgressView;
        this.newestVersion = newestVersion;
        this.updateView = updateView;
    }

    @Override
    public final void run() {
        // Each captured value is null-checked first; a null throws before any lookup or posting.
        OverlayMenu panel = this.owner;
        Intrinsics.checkNotNullParameter(panel, "this$0");
        TextView sName = this.nameView;
        Intrinsics.checkNotNullParameter(sName, "$sName");
        String unset = this.unsetText;
        Intrinsics.checkNotNullParameter(unset, "$unset");
        TextView sLoc = this.locationView;
        Intrinsics.checkNotNullParameter(sLoc, "$sLoc");
        TextView gpuRowView = this.gpuRow;
        Intrinsics.checkNotNullParameter(gpuRowView, "$gpuRow");
        TextView sNum = this.numberView;
        Intrinsics.checkNotNullParameter(sNum, "$sNum");
        TextView sLay = this.layoutView;
        Intrinsics.checkNotNullParameter(sLay, "$sLay");
        TextView state = this.stateView;
        Intrinsics.checkNotNullParameter(state, "$state");
        ArcProgressView progressView = this.dataSource;
        Intrinsics.checkNotNullParameter(progressView, "$g");
        kotlin.jvm.internal.Ref.ObjectRef newest = this.newestVersion;
        Intrinsics.checkNotNullParameter(newest, "$newest");
        TextView upd = this.updateView;
        Intrinsics.checkNotNullParameter(upd, "$upd");
        // The second element of the diagnostics pair; a null status or a missing hardware object
        // leaves gpu empty.
        JSONObject status = (JSONObject) panel.fetchDiagnostics().getSecond();
        JSONObject hardware;
        String gpu;
        if (status != null && (hardware = status.optJSONObject("hardware")) != null) {
            gpu = hardware.optString("gpu");
        } else {
            gpu = null;
        }
        // Normalized to the empty string so the fallback below tests a single case.
        if (gpu == null) {
            gpu = "";
        }
        String renderer = gpu;
        // Fall back to the locally queried GL renderer, cached after the first lookup.
        if (renderer.length() == 0) {
            if (PlayerUtil.lastReason == null) {
                String glRenderer = "";
                try {
                    glRenderer = PlayerUtil.readGpuRenderer();
                } catch (Throwable unused) {
                }
                // A failed read is cached as the empty string too, so later runs reuse it instead
                // of querying again.
                PlayerUtil.lastReason = glRenderer;
            }
            renderer = PlayerUtil.lastReason;
        }
        String gpuName = renderer;
        DeviceInfoUpdater deviceInfoUpdater = new DeviceInfoUpdater(this.index, panel, status, sName, unset, sLoc, gpuRowView, gpuName, sNum, sLay, state, progressView, newest, upd);
        // Posted rather than run inline, so DeviceInfoUpdater runs on mainHandler's thread.
        panel.mainHandler.post(deviceInfoUpdater);
    }
}
