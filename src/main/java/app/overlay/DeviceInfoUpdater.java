/*
 * Fills the device-information rows of an overlay panel from a server JSON reply, then shows
 * whether a newer app version exists. It runs as a Runnable, so it can be posted after a fetch. It
 * first checks that the panel it was built for is still current. It then reads the "device",
 * "layout", "hardware" and "app" sections, putting a placeholder text in any row whose value is
 * missing or empty. When the "app" section reports a newer version with a 64-character checksum,
 * it places that object in a shared holder and shows the update button.
 */
package app.overlay;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import kotlin.text.StringsKt;

/**
 * Every view, string and holder is captured at construction, so run() needs no other state than
 * the owner's dismissCount and darkTheme.
 */
public final class DeviceInfoUpdater implements Runnable {
    public final OverlayMenu owner;
    public final TextView nameView;
    public final String unsetText;
    public final TextView locView;
    public final TextView gpuRowView;
    public final String gpuName;
    public final TextView numView;
    public final TextView layoutView;
    public final TextView stateView;
    public final ArcProgressView colorBar;
    public final JSONObject json;
    /**
     * Holder shared with the code that created this task; run() writes the "app" object into it
     * only when an update can be offered.
     */
    public final Ref.ObjectRef newestHolder;
    public final TextView updateButton;
    /**
     * Snapshot of the panel's dismissCount taken when the task was made; run() compares it with
     * the live count.
     */
    public final int index;

    public DeviceInfoUpdater(int index, OverlayMenu owner, JSONObject json, TextView nameView, String unsetText, TextView locView, TextView gpuRowView, String gpuName, TextView numView, TextView layoutView, TextView stateView, ArcProgressView colorBar, Ref.ObjectRef newestHolder, TextView updateButton) {
        this.index = index;
        this.owner = owner;
        this.json = json;
        this.nameView = nameView;
        this.unsetText = unsetText;
        this.locView = locView;
        this.gpuRowView = gpuRowView;
        this.gpuName = gpuName;
        this.numView = numView;
        this.layoutView = layoutView;
        this.stateView = stateView;
        this.colorBar = colorBar;
        this.newestHolder = newestHolder;
        this.updateButton = updateButton;
    }

    /**
     * Must run on the UI thread, because it calls setText, setVisibility and requestFocus on
     * views. Each row is computed independently from the JSON.
     */
    @Override // java.lang.Runnable
    public final void run() {
        String stringOrDash;
        String menuMessage;
        boolean z;
        int stateColor;
        OverlayMenu panel = this.owner;
        TextView sName = this.nameView;
        String unset = this.unsetText;
        TextView sLoc = this.locView;
        TextView gpuRow = this.gpuRowView;
        String gpuName = this.gpuName;
        TextView sNum = this.numView;
        TextView sLay = this.layoutView;
        TextView state = this.stateView;
        ArcProgressView g = this.colorBar;
        Ref.ObjectRef newest = this.newestHolder;
        View upd = this.updateButton;
        // A newer panel has been opened since this update was scheduled
        if (this.index != panel.dismissCount) {
            // Leaving every view untouched means a slow reply cannot overwrite rows that belong to
            // a later panel.
            return;
        }
        JSONObject json = this.json;
        JSONObject jSONObject = null;
        // optJSONObject returns null for a missing or non-object key, so a null reply and a
        // missing section both lead to the placeholder.
        JSONObject optJSONObject = json != null ? json.optJSONObject("device") : null;
        JSONObject optJSONObject2 = json != null ? json.optJSONObject("layout") : null;
        JSONObject optJSONObject3 = json != null ? json.optJSONObject("hardware") : null;
        if (json != null) {
            jSONObject = json.optJSONObject("app");
        }
        String unset2 = unset;
        if (optJSONObject != null) {
            // optString yields "" for an absent key, so the length test sends it to the
            // placeholder too; {"device":{"name":""}} shows unsetText.
            String optString = optJSONObject.optString("name");
            if (optString != null) {
                if (!(optString.length() == 0)) {
                    unset2 = optString;
                }
            }
        }
        sName.setText(unset2);
        String unset3 = unset;
        if (optJSONObject != null) {
            String optString2 = optJSONObject.optString("location");
            if (optString2 != null) {
                if (!(optString2.length() == 0)) {
                    unset3 = optString2;
                }
            }
        }
        sLoc.setText(unset3);
        // The GPU name comes from the constructor, not the JSON; an empty name shows the
        // placeholder.
        if (gpuName.length() == 0) {
            stringOrDash = unset;
        } else {
            stringOrDash = gpuName;
        }
        gpuRow.setText(stringOrDash);
        TextView textView = sNum;
        String unset4 = unset;
        if (optJSONObject != null) {
            // optInt gives 0 when "id" is absent or not numeric; ids of 0 or below show the
            // placeholder, and 42 shows "42".
            int optInt = optJSONObject.optInt("id");
            Integer valueOf = Integer.valueOf(optInt);
            if (!(optInt > 0)) {
                valueOf = null;
            }
            if (valueOf != null) {
                String valueOf2 = String.valueOf(valueOf.intValue());
                if (valueOf2 != null) {
                    unset4 = valueOf2;
                }
            }
        }
        textView.setText(unset4);
        TextView textView2 = sLay;
        String unset5 = unset;
        if (optJSONObject2 != null) {
            String optString3 = optJSONObject2.optString("name");
            if (optString3 != null) {
                if (!(optString3.length() == 0)) {
                    unset5 = optString3;
                }
            }
        }
        textView2.setText(unset5);
        // Without an "app" section, the status row, the arc colour and the update button are left
        // exactly as they were.
        if (jSONObject != null) {
            int optInt2 = jSONObject.optInt("latest_code");
            // An update is available when the server reports a code above 373
            if (optInt2 > 373) {
                z = true;
            } else {
                z = false;
            }
            if (z) {
                menuMessage = OverlayMenu.menuMessage("ow_ab_newer", "Version %s is available");
                String optString4 = jSONObject.optString("latest");
                // Every "%s" in the localized template is replaced, case-sensitively. For example,
                // "Version %s is available" with latest "2.1" becomes "Version 2.1 is available";
                // a missing "latest" leaves a double space.
                menuMessage = StringsKt.replace(menuMessage, "%s", optString4, false);
            } else {
                menuMessage = OverlayMenu.menuMessage("ow_ab_newest", "Newest version");
            }
            state.setText("\u25cf  " + menuMessage);
            if (z) {
                // Amber marks an available update. Otherwise the green is darker on a light theme
                // and lighter on a dark one, for contrast.
                stateColor = OverlayUi.AMBER;
            } else if (!panel.darkTheme) {
                stateColor = Color.rgb(21, 128, 61);
            } else {
                stateColor = Color.rgb(74, 222, 128);
            }
            state.setTextColor(stateColor);
            g.setColor(z ? OverlayUi.AMBER : OverlayUi.GREEN);
            // invalidate forces the arc to redraw with its new colour.
            g.invalidate();
            // 64 characters is the length of a hex SHA-256 digest. If either condition fails, the
            // holder and the button keep their previous state; nothing here hides the button.
            if (z && jSONObject.optString("sha256").length() == 64) {
                newest.element = jSONObject;
                upd.setVisibility(View.VISIBLE);
                upd.requestFocus();
            }
        }
    }
}
