/*
 * Defers one of three jobs to a later run: filling a support menu's QR grid and call line, calling
 * a stored no-argument function, or opening a notice screen with a fallback screen. Each
 * constructor fixes kind and packs its arguments into the shared generic fields, and run casts
 * them back by kind. The meaning of a field therefore depends on which constructor built the
 * object.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import kotlin.text.StringsKt;

/** Runnable used by two call sites; [kind] selects which one runs. */
public final class DeferredAction implements Runnable {
    public final int kind;
    /**
     * Holds the menu generation for kind 0, the session id for kind 1 and 0 for the function kind.
     */
    public final int number;
    public final Object owner;
    public final Object primary;
    public final Object secondary;
    public final Object label;
    public final Serializable detail;

    /**
     * Sets kind 0. Because rows and phone are references, run reads whatever they hold at run
     * time, not what they held at construction.
     */
    public DeferredAction(int generation, OverlayMenu menu, BitGridView qr, Ref.ObjectRef rows, TextView call, Ref.ObjectRef phone) {
        kind = 0;
        number = generation;
        owner = menu;
        primary = qr;
        secondary = rows;
        label = call;
        detail = phone;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0:
                    {
                        OverlayMenu menu = (OverlayMenu) owner;
                        BitGridView qr = (BitGridView) primary;
                        Ref.ObjectRef rows = (Ref.ObjectRef) secondary;
                        TextView call = (TextView) label;
                        Ref.ObjectRef phone = (Ref.ObjectRef) detail;
                        // Skip results meant for a menu that has been rebuilt since.
                        if (number == menu.dismissCount) {
                            qr.setRows((List) rows.element);
                            qr.invalidate();
                            // Wraps the phone number in Unicode left-to-right isolate marks so it
                            // reads in the right order inside right-to-left text; an empty number
                            // clears the line.
                            call.setText(((CharSequence) phone.element).length() > 0
                                    ? StringsKt.replace(OverlayMenu.menuMessage("ow_qr_call", "Or call %s"), "%s", "\u2066" + phone.element + "\u2069", false) : "");
                            // Reports whether any QR rows were produced.
                            JSONObject object = new JSONObject().put("qr", !((Collection) rows.element).isEmpty());
                            menu.storage.report("menu_support", object);
                        }
                        return;
                    }
                case 2:
                    // The PIN-gated menu action, run once the staff PIN is accepted.
                    ((kotlin.jvm.functions.Function0) owner).invoke();
                    return;
                default:
                    {
                        Intent fallback = (Intent) secondary;
                        Context ctx = (Context) owner;
                        Intent notice = (Intent) primary;
                        String server = (String) detail;
                        String token = (String) label;
                        try {
                            // Tries the notice screen first through the application context; any
                            // exception moves on to the fallback.
                            ctx.getApplicationContext().startActivity(notice);
                        } catch (Exception e) {
                            try {
                                // The fallback gets FLAG_ACTIVITY_NEW_TASK, which Android needs
                                // when an activity is started from a non-activity context such as
                                // the application context.
                                ctx.getApplicationContext().startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e2) {
                                // Neither screen could be opened.
                                PackageVerifier.sendReport(number, server, token, "failed", "confirm_blocked");
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * run invokes action only when kind is 2; every other field stays empty.
     */
    public DeferredAction(kotlin.jvm.functions.Function0 action, int kind) {
        this.kind = kind;
        owner = action;
        number = 0;
        primary = null;
        secondary = null;
        label = null;
        detail = null;
    }

    /**
     * Sets kind 1, which run handles in its default branch.
     */
    public DeferredAction(Context ctx, Intent notice, Intent fallback, String server, String token, int sessionId) {
        kind = 1;
        owner = ctx;
        primary = notice;
        secondary = fallback;
        detail = server;
        label = token;
        number = sessionId;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
