package app.overlay

import android.content.Context
import android.os.PowerManager
import org.json.JSONObject

/** Reboot step posted by the menu; it acts only while [generation] is still the menu's current one. */
class RebootTask(
    private val generation: Int,
    private val owner: OverlayMenu,
    private val kind: Int,
) : Runnable {
    /**
     * Each branch first re-checks the generation, so a task posted before a later dismiss does
     * nothing.
     */
    override fun run() {
        when (kind) {
            0 -> {
                if (generation != owner.dismissCount) return
                // Kind 0 only reports a refusal; it never attempts a reboot.
                owner.actionHandler.report("reboot_refused")
            }
            1 -> {
                if (generation != owner.dismissCount) return
                try {
                    val power = owner.hostActivity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // PowerManager.reboot throws SecurityException unless the app holds the reboot
                    // permission.
                    power.reboot(null)
                } catch (exception: Exception) {
                    // The reboot was refused; record the error type.
                    owner.storage.log(
                        "menu_reboot_refused",
                        JSONObject().put("method", "power")
                            .put("error", exception::class.java.simpleName),
                    )
                }
            }
            else -> {
                if (generation != owner.dismissCount) return
                // Any unknown kind is treated as a refusal.
                owner.actionHandler.report("reboot_refused")
            }
        }
    }
}
