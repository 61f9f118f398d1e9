package com.ralronia.flutter.vdoplayer

import android.app.Activity
import android.content.res.Configuration
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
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
    val host = VideoHost.start(0)
    val ac = Robolectric.buildActivity(FlutterFragmentActivity::class.java)
    lateinit var e: Engine
    private lateinit var v: VdoPlayerUiPlatformView
    var ch = ""

    @Before fun up() {
        System.setProperty("ralronia.api.origin", host.origin())
        Decoders.register()
        e = Engine(ac.setup().get())
    }

    @After fun down() { System.clearProperty("ralronia.api.origin"); host.stop() }

    fun c(m: String, a: Any? = null) = e.call(ch, m, a)
    fun ok(cond: () -> Boolean) = assertTrue(Engine.runUntil(30000, cond))
    fun map(m: String, k: String = "errorDescription") = e.find(m)!!.arguments.m()[k]
    fun set(mode: String, ms: Int = 20000) = e.call("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings", hashMapOf("maxBufferMs" to ms, "vdoPlaybackMode" to mode))
    fun Any?.m() = this as Map<*, *>
    fun sel() = (e.received.last { (it.arguments as? Map<*, *>)?.get("name") == "onTracksChanged" }.arguments.m()["selected"] as List<*>).map { it.m()["id"] }

    fun am() = shadowOf(e.activity.baseContext.getSystemService(AudioManager::class.java))
    fun load(otp: String = "otp-sample", controls: Boolean = true, id: Int = 1): Engine.Answer {
        v = e.createView("com.ralronia.flutter/vdoplayerui", id, mapOf("showControls" to controls)) as VdoPlayerUiPlatformView
        ch = "com.ralronia.flutter.vdoplayer_$id"
        return c("load", mapOf("embedInfo" to mapOf("otp" to otp, "playbackInfo" to "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9"), "restore" to false))
    }

    fun loaded(controls: Boolean = true, id: Int = 1) = load(controls = controls, id = id).let { a -> ok { a.done } }

    @Test fun playsAVideoThroughItsView() {
        val a = load()
        assertEquals(1, e.find("onPlatformPlayerCreated")!!.arguments)
        ok { a.done }
        assertEquals(mapOf("mediaId" to "vid-sample", "title" to "Sample clip", "duration" to 4000L), a.value)
        assertEquals(listOf(2, 2, 1, 1, 3, 3), (map("onTracksChanged", "available") as List<*>).map { it.m()["type"] })
        assertNotNull(e.await("onMediaEnded", 60000))
    }

    @Test fun aWrongOtpGetsTheHostsError() {
        val a = load("otp-wrong")
        assertNotNull(e.await("onLoadError", 10000))
        val err = map("onLoadError").m()
        assertEquals(listOf(4031, 403), listOf(err["errorCode"], err["httpStatusCode"]))
        assertEquals(err, e.received.last().arguments.m()["errorDescription"])
        assertFalse(a.done)
    }

    @Test fun controlCallsReachThePlayer() {
        loaded()
        c("setPlayWhenReady", false)
        assertEquals(false, c("getPlayWhenReady").value)
        assertEquals(4000L, c("getDuration").value)
        assertTrue(c("seek", 2000).done)
        assertEquals(2000L, e.await("onSeekTo", 5000)!!.arguments)
        c("setPlaybackSpeed", 1.5)
        assertEquals(1.5f, e.await("onPlaybackSpeedChanged", 5000)!!.arguments.m()["value"])
        ok { c("getPlaybackAndBufferedPositions").value.m().let { it["position"] == 2000L && it["bufferedPosition"] == 4000L } }
        assertEquals(50000, c("getPlaybackProperty", "maxBufferMs").value)
        c("getPlaybackProperty", "nope").let { assertTrue(it.done && it.value == null) }
        assertTrue(c("nope").notImplemented)
    }

    @Test fun screenCallsChangeTheView() {
        loaded()
        val f = v.playerFragment
        c("enterFullScreen"); assertTrue(f.isFullscreen)
        c("onBackPressed"); assertFalse(f.isFullscreen)
        f.requireView().findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)!!.performClick()
        assertTrue(f.isFullscreen)
        c("exitFullScreen")
        assertEquals(listOf(false, true, false, true, false), e.received.filter { it.method == "onFullscreenAction" }.map { it.arguments })
        c("setResizeMode", "ResizeMode.zoom"); assertEquals(4, f.resizeMode)
        e.activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(true, e.find("onPictureInPictureModeChanged")!!.arguments)
    }

    @Test fun tracksAndCaptionsAreSelected() {
        loaded()
        c("setPlayWhenReady", false)
        c("setVideoTrack", 1); c("setVideoTrack", 99); c("setAudioTrack", 3)
        ok { sel() == listOf(1, 3) }
        assertEquals(true, c("setSubtitleLanguage", "fr").value)
        ok { sel() == listOf(1, 3, 5) }
        assertEquals(false, c("setSubtitleLanguage", "de").value)
        assertEquals(true, c("setSubtitleLanguage", null).value)
        c("setAdaptive")
        ok { sel() == listOf(0, 3) }
    }

    @Test fun withoutControlsASessionAndAudioFocusDriveThePlayer() {
        loaded(false)
        val focus = am().lastAudioFocusRequest.listener
        val s = v.javaClass.getDeclaredField("mSession").apply { isAccessible = true }.get(v) as MediaSessionCompat
        val cb = s.javaClass.getDeclaredField("mImpl").apply { isAccessible = true }.get(s).let { it.javaClass.getMethod("getCallback").invoke(it) } as MediaSessionCompat.Callback
        assertSame(s.controller, MediaControllerCompat.getMediaController(e.activity))
        cb.onPause()
        assertEquals(listOf(false, STATE_PAUSED, 518L), listOf(c("getPlayWhenReady").value, s.controller.playbackState.state, s.controller.playbackState.actions))
        cb.onPlay()
        assertEquals(listOf(true, STATE_PLAYING), listOf(c("getPlayWhenReady").value, s.controller.playbackState.state))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(false, c("getPlayWhenReady").value)
        assertNull(am().lastAbandonedAudioFocusListener)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertNotNull(e.await("onMediaEnded", 60000))
        assertSame(focus, am().lastAbandonedAudioFocusListener)
    }

    @Test fun disposeStopsThePlayerOnlyInTheDefaultMode() {
        for ((id, mode) in listOf(1 to "VdoPlaybackMode.continuePlaybackOnBackPress", 2 to "VdoPlaybackMode.other")) {
            set(mode); loaded(false, id)
            val n = e.received.size
            val focus = am().lastAudioFocusRequest.listener
            v.dispose(); Engine.idle()
            assertSame(focus, am().lastAbandonedAudioFocusListener)
            assertNull(e.activity.supportFragmentManager.findFragmentById(30 + id))
            assertEquals(id == 2, e.received.drop(n).any { (it.arguments as? Map<*, *>)?.get("playbackState") == "idle" })
        }
    }

    @Test fun anActivityThatIsNoFragmentActivityGetsAnError() {
        e.plugin.playerUiViewFactory.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        e.createView("com.ralronia.flutter/vdoplayerview", 1, null)
        assertEquals(-101, map("onPlatformException").m()["errorCode"])
        assertNull(e.find("onPlatformPlayerCreated"))
    }

    @Test fun settingsReachNewPlayersAndTheStopOfTheActivity() {
        set("VdoPlaybackMode.continuePlaybackOnAppExit", 30000); loaded()
        assertEquals(30000, c("getPlaybackProperty", "maxBufferMs").value)
        ac.pause().stop()
        assertEquals(true, c("getPlayWhenReady").value)
        ac.restart().resume(); set("VdoPlaybackMode.other"); ac.pause().stop()
        assertEquals(false, c("getPlayWhenReady").value)
        assertEquals(VdoPlaybackMode.DEFAULT, RalroniaFlutterPlugin.getVdoPlaybackMode("x"))
    }

    @Test fun aPreCachedStartIsReadFromTheCache() {
        e.call("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching", hashMapOf("mediaId" to "vid-sample", "vdoLanguageCode" to "hi", "cacheSizeInMb" to 10))
        val cache = VdoPreCacheManager.getInstance(e.activity, Config()).cache
        val pre = listOf("v0/s0", "v0/s1", "a_hi/s0", "a_hi/s1").map { "/media/vid-sample/$it.m4s" }
        ok { cache.keys.map { it.substringAfter(host.origin()) }.containsAll(pre) }
        val n = host.requests().size
        loaded(); assertNotNull(e.await("onMediaEnded", 60000))
        val again = host.requests().drop(n)
        assertTrue(again.contains("GET /media/vid-sample/a_en/s0.m4s"))
        assertTrue(again.none { "/v0/" in it })
    }
}
