/*
 * Tests the plug-in's player platform view end to end under Robolectric. Before each test it
 * points the plug-in at a VideoHost through the "ralronia.api.origin" system property and builds
 * an Engine over a set-up FlutterFragmentActivity. load creates a view with Engine.createView and
 * then plays the Dart side on that view's own channel. Whatever native code sends back lands in
 * engine.received, which the tests search by method or by event name. Asynchronous results only
 * show up while the main looper runs, so the checks wait through assertSoon or Engine.await, both
 * built on Engine.runUntil.
 */
package com.ralronia.flutter.vdoplayer

import android.app.Activity
import android.content.res.Configuration
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.view.View.MeasureSpec
import com.ralronia.aegis.player.VdoPlayerSetting.VdoPlaybackMode
import com.ralronia.aegis.player.cache.Config
import com.ralronia.aegis.player.cache.VdoPreCacheManager
import device.Decoders
import example.Engine
import io.flutter.embedding.android.FlutterFragmentActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import videohost.VideoHost

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and activity
     * controller; stopTheHost stops the host.
     */
    val host = VideoHost.start(0)
    val activityController = Robolectric.buildActivity(FlutterFragmentActivity::class.java)
    lateinit var engine: Engine
    private lateinit var view: VdoPlayerUiPlatformView
    /**
     * Set by load to the view's channel; call sends there, so control calls need a loaded view
     * first.
     */
    var channel = ""

    @Before fun startTheEngine() {
        // Set before the Engine is built, and cleared again in stopTheHost so other tests do not
        // inherit it.
        System.setProperty("ralronia.api.origin", host.origin())
        Decoders.register()
        engine = Engine(activityController.setup().get())
    }

    @After fun stopTheHost() { System.clearProperty("ralronia.api.origin"); host.stop() }

    fun call(method: String, arguments: Any? = null) = engine.call(channel, method, arguments)
    /**
     * Waits up to 30 s of wall time, idling the main looper in 10 ms steps, and fails if the
     * condition never holds.
     */
    fun assertSoon(condition: () -> Boolean) = assertTrue(Engine.runUntil(30000, condition))
    fun Any?.asMap() = this as Map<*, *>
    /**
     * Reads one key from the argument map of the first message with that method or event name;
     * throws if no such message came.
     */
    fun argument(method: String, key: String = "errorDescription") = engine.find(method)!!.arguments.asMap()[key]
    fun applySettings(mode: String, maxBufferMs: Int = 20000) = engine.call("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings", hashMapOf("maxBufferMs" to maxBufferMs, "vdoPlaybackMode" to mode))
    /**
     * Only the latest onTracksChanged counts, since selections replace each other; for example,
     * video 1 and audio 3 give [1, 3].
     */
    fun selectedTrackIds() = (engine.received.last { (it.arguments as? Map<*, *>)?.get("name") == "onTracksChanged" }.arguments.asMap()["selected"] as List<*>).map { it.asMap()["id"] }
    /**
     * Gives each message after index as its playbackState if it has one, else its event name, else
     * null.
     */
    fun eventsSince(index: Int) = engine.received.drop(index).map { (it.arguments as? Map<*, *>)?.let { event -> event["playbackState"] ?: event["name"] } }

    fun audioManager() = shadowOf(engine.activity.baseContext.getSystemService(AudioManager::class.java))
    /**
     * The creation map is merged after showControls, so its entries win on a clash. The returned
     * answer carries the media's metadata, and it stays undone when loading fails.
     */
    fun load(otp: String = "otp-sample", controls: Boolean = true, id: Int = 1, creation: Map<String, Any> = mapOf()): Engine.Answer {
        view = engine.createView("com.ralronia.flutter/vdoplayerui", id, mapOf("showControls" to controls) + creation) as VdoPlayerUiPlatformView
        channel = "com.ralronia.flutter.vdoplayer_$id"
        return call("load", mapOf("embedInfo" to mapOf("otp" to otp, "playbackInfo" to "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9"), "restore" to false))
    }

    fun loaded(controls: Boolean = true, id: Int = 1) = load(controls = controls, id = id).let { answer -> assertSoon { answer.done } }

    /**
     * Dart's aspect ratio of 1.5 in an exact 600 by 600 measure gives 600 wide and 600 / 1.5 = 400
     * high. The tracks come as two video, two audio and two text, in media3's C.TRACK_TYPE_*
     * values 2, 1 and 3.
     */
    @Test fun playsAVideoThroughItsViewInDartsAspectRatio() {
        val answer = load(creation = mapOf("aspectRatio" to 1.5))
        assertEquals(1, engine.find("onPlatformPlayerCreated")!!.arguments)
        assertSoon { answer.done }
        assertEquals(mapOf("mediaId" to "vid-sample", "title" to "Sample clip", "duration" to 4000L), answer.value)
        assertEquals(listOf(2, 2, 1, 1, 3, 3), (argument("onTracksChanged", "available") as List<*>).map { it.asMap()["type"] })
        assertNotNull(engine.await("onMediaEnded", 60000))
        val frame = view.playerFragment.requireView()
        frame.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        assertEquals(listOf(600, 400), listOf(frame.measuredWidth, frame.measuredHeight))
    }

    /**
     * The host's error code and HTTP 403 reach onLoadError, the last message repeats that
     * description, and the load answer never completes.
     */
    @Test fun aWrongOtpGetsTheHostsError() {
        val answer = load("otp-wrong")
        assertNotNull(engine.await("onLoadError", 10000))
        val error = argument("onLoadError").asMap()
        assertEquals(listOf(4031, 403), listOf(error["errorCode"], error["httpStatusCode"]))
        assertEquals(error, engine.received.last().arguments.asMap()["errorDescription"])
        assertFalse(answer.done)
    }

    /**
     * The video is paused, so after seeking to 2000 of 4000 ms the position stays at 2000 while
     * the buffer reaches the end. Without applySettings, maxBufferMs reads 50000. An unknown
     * property answers null, and an unknown method answers notImplemented.
     */
    @Test fun controlCallsReachThePlayer() {
        loaded()
        assertTrue(call("setPlayWhenReady", false).done)
        assertEquals(false, call("getPlayWhenReady").value)
        assertEquals(4000L, call("getDuration").value)
        assertTrue(call("seek", 2000).done)
        assertEquals(2000L, engine.await("onSeekTo", 5000)!!.arguments)
        call("setPlaybackSpeed", 1.5)
        assertEquals(1.5f, engine.await("onPlaybackSpeedChanged", 5000)!!.arguments.asMap()["value"])
        assertSoon { call("getPlaybackAndBufferedPositions").value.asMap().let { it["position"] == 2000L && it["bufferedPosition"] == 4000L } }
        assertEquals(50000, call("getPlaybackProperty", "maxBufferMs").value)
        call("getPlaybackProperty", "nope").let { assertTrue(it.done && it.value == null) }
        assertTrue(call("nope").notImplemented)
    }

    /**
     * One false is sent before enterFullScreen. The other four values follow enter, back, the
     * fullscreen button and exit. "ResizeMode.zoom" becomes 4, which is
     * AspectRatioFrameLayout.RESIZE_MODE_ZOOM.
     */
    @Test fun screenCallsChangeTheView() {
        loaded()
        val fragment = view.playerFragment
        call("enterFullScreen"); assertTrue(fragment.isFullscreen)
        assertTrue(call("onBackPressed").done); assertFalse(fragment.isFullscreen)
        fragment.requireView().findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)!!.performClick()
        assertTrue(fragment.isFullscreen)
        call("exitFullScreen")
        assertEquals(listOf(false, true, false, true, false), engine.received.filter { it.method == "onFullscreenAction" }.map { it.arguments })
        assertTrue(call("setResizeMode", "ResizeMode.zoom").done); assertEquals(4, fragment.resizeMode)
        engine.activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(true, engine.find("onPictureInPictureModeChanged")!!.arguments)
    }

    /**
     * Track ids follow the available order: 0 and 1 are video, 2 and 3 audio, 4 and 5 text. Video
     * 99 matches nothing, so the selection stays [1, 3]. "fr" adds 5, "de" answers false, and null
     * removes the caption track. setAdaptive makes the selection read 0 for video again.
     */
    @Test fun tracksAndCaptionsAreSelected() {
        loaded()
        call("setPlayWhenReady", false)
        call("setVideoTrack", 1); call("setVideoTrack", 99); call("setAudioTrack", 3)
        assertSoon { selectedTrackIds() == listOf(1, 3) }
        assertEquals(true, call("setSubtitleLanguage", "fr").value)
        assertSoon { selectedTrackIds() == listOf(1, 3, 5) }
        assertEquals(false, call("setSubtitleLanguage", "de").value)
        assertEquals(true, call("setSubtitleLanguage", null).value)
        call("setAdaptive")
        assertSoon { selectedTrackIds() == listOf(0, 3) }
    }

    /**
     * The session and its callback are reached by reflection, and the session's controller is the
     * activity's media controller. A focus loss pauses playback but keeps focus. A gain resumes
     * playback, and focus is abandoned with the same listener once the media ends.
     */
    @Test fun withoutControlsASessionAndAudioFocusDriveThePlayer() {
        loaded(false)
        val focus = audioManager().lastAudioFocusRequest.listener
        val session = view.javaClass.getDeclaredField("mSession").apply { isAccessible = true }.get(view) as MediaSessionCompat
        val callback = session.javaClass.getDeclaredField("mImpl").apply { isAccessible = true }.get(session).let { it.javaClass.getMethod("getCallback").invoke(it) } as MediaSessionCompat.Callback
        assertSame(session.controller, MediaControllerCompat.getMediaController(engine.activity))
        callback.onPause()
        assertEquals(listOf(false, STATE_PAUSED, VdoPlayerUiPlatformView.MEDIA_ACTIONS_PLAY_PAUSE),
            listOf(call("getPlayWhenReady").value, session.controller.playbackState.state, session.controller.playbackState.actions))
        callback.onPlay()
        assertEquals(listOf(true, STATE_PLAYING), listOf(call("getPlayWhenReady").value, session.controller.playbackState.state))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(false, call("getPlayWhenReady").value)
        assertNull(audioManager().lastAbandonedAudioFocusListener)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertNotNull(engine.await("onMediaEnded", 60000))
        assertSame(focus, audioManager().lastAbandonedAudioFocusListener)
    }

    /**
     * Each loop uses its own view id and channel. Engine.idle runs the fragment removal. In both
     * modes dispose abandons focus and removes the fragment. continuePlaybackOnBackPress plays on
     * to onMediaEnded, while the unknown mode, which is DEFAULT, shows an "idle" state.
     */
    @Test fun disposeStopsThePlayerOnlyInTheDefaultMode() {
        for ((id, mode) in listOf(1 to "VdoPlaybackMode.continuePlaybackOnBackPress", 2 to "VdoPlaybackMode.other")) {
            applySettings(mode); loaded(false, id)
            val before = engine.received.size
            val focus = audioManager().lastAudioFocusRequest.listener
            view.dispose(); Engine.idle()
            assertSame(focus, audioManager().lastAbandonedAudioFocusListener)
            assertNull(engine.activity.supportFragmentManager.findFragmentById(view.containerId))
            if (id == 1) assertSoon { "onMediaEnded" in eventsSince(before) }
            assertEquals(id == 2, "idle" in eventsSince(before))
        }
    }

    /**
     * With a plain Activity, creating the view reports -101 through onPlatformException and never
     * sends onPlatformPlayerCreated.
     */
    @Test fun anActivityThatIsNoFragmentActivityGetsAnError() {
        engine.plugin.playerUiViewFactory.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val view = engine.createView("com.ralronia.flutter/vdoplayerview", 1, null)
        assertEquals(-101, argument("onPlatformException").asMap()["errorCode"])
        assertNull(engine.find("onPlatformPlayerCreated"))
        view.dispose()
    }

    /**
     * In continuePlaybackOnAppExit, stopping the activity keeps playWhenReady true. After
     * switching to the unknown mode, stopping pauses, since unknown names map to DEFAULT.
     */
    @Test fun settingsReachNewPlayersAndTheStopOfTheActivity() {
        applySettings("VdoPlaybackMode.continuePlaybackOnAppExit", 30000); loaded()
        assertEquals(30000, call("getPlaybackProperty", "maxBufferMs").value)
        activityController.pause().stop()
        assertEquals(true, call("getPlayWhenReady").value)
        activityController.restart().resume(); applySettings("VdoPlaybackMode.other"); activityController.pause().stop()
        assertEquals(false, call("getPlayWhenReady").value)
        assertEquals(VdoPlaybackMode.DEFAULT, RalroniaFlutterPlugin.getVdoPlaybackMode("x"))
    }

    /**
     * Cache keys are full URLs, so they are compared without the host's origin. Once the first two
     * segments of v0 and a_hi are cached, playback fetches a_en/s0 from the host but requests
     * nothing under /v0/.
     */
    @Test fun aPreCachedStartIsReadFromTheCache() {
        engine.call("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching", hashMapOf("mediaId" to "vid-sample", "vdoLanguageCode" to "hi", "cacheSizeInMb" to 10))
        val cache = VdoPreCacheManager.getInstance(engine.activity, Config()).cache
        val preCached = listOf("v0/s0", "v0/s1", "a_hi/s0", "a_hi/s1").map { "/media/vid-sample/$it.m4s" }
        assertSoon { cache.keys.map { it.substringAfter(host.origin()) }.containsAll(preCached) }
        val before = host.requests().size
        loaded(); assertNotNull(engine.await("onMediaEnded", 60000))
        val requestsSince = host.requests().drop(before)
        assertTrue(requestsSince.contains("GET /media/vid-sample/a_en/s0.m4s"))
        assertTrue(requestsSince.none { "/v0/" in it })
    }
}
