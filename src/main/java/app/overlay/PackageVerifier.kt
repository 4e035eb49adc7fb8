package app.overlay

/** Guard and progress reports of the app self-update (PlayerHelper.startAppUpdate, ApkUpdateInstaller). */
object PackageVerifier {
    /** True while an update runs; a second start is ignored until the installer clears it. */
    @Volatile
    @JvmStatic
    var active = false

    /** The download path of an update payload: a path on the player's own server. */
    @JvmField
    val PLAYER_PATH_PATTERN = Regex("^/player/[A-Za-z0-9_./-]+(\\?[A-Za-z0-9_=&.%-]*)?$")

    /** Posts {token, campaign_id, status, detail} to /player/update-progress.php on its own thread. */
    @JvmStatic
    fun sendReport(campaignId: Int, server: String, token: String?, status: String, detail: String) {
        Thread(PlayerTask2(campaignId, token ?: "", status, detail, server)).start()
    }
}
