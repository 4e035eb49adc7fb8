package app.overlay

/**
 * Reads the region plan of a scene (RecoveryTask's start step) and continues on the main thread
 * with launchWhenReady (StateUpdateTask kind 0). A session that moved on to another generation
 * ignores it.
 */
class CacheReadTask(
    private val session: NativeYoutubeRegionSession,
    private val scene: Int,
    private val generation: Long,
) : Runnable {
    override fun run() {
        val plan = PlanFetcher.request(session.activity, scene, session.layoutId, session.manifestVersion,
            session.autoRequestId, "region")
        if (generation != session.generation) return
        session.mainHandler.post(StateUpdateTask(generation, session, plan))
    }
}
