package app.overlay

import org.json.JSONObject

/** Asks launchWhenReady again while the scene is not ready, keeping the first waitStartMs. */
class ScenePoll(
    private val generation: Long,
    private val session: NativeYoutubeRegionSession,
    private val request: JSONObject?,
    private val waitStartMs: Long,
) : Runnable {
    override fun run() = NativeYoutubeRegionSession.launchWhenReady(generation, session, request, waitStartMs)
}
