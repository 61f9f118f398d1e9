package com.ralronia.flutter.vdoplayer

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
import videohost.VideoHost

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    val host = VideoHost.start(0)
    lateinit var e: Engine
    val ch = "com.ralronia.flutter.vdoplayer_1"

    @Before fun up() {
        System.setProperty("ralronia.api.origin", host.origin())
        Decoders.register()
        e = Engine(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get())
    }

    @After fun down() { System.clearProperty("ralronia.api.origin"); host.stop() }

    fun load(otp: String, controls: Boolean = true): Engine.Answer {
        e.createView("com.ralronia.flutter/vdoplayerui", 1, mapOf("showControls" to controls))
        return e.call(ch, "load", mapOf("embedInfo" to mapOf("otp" to otp, "playbackInfo" to "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9"), "restore" to false))
    }

    fun tracks(m: String = "onTracksChanged") = (e.find(m)!!.arguments as Map<*, *>)["available"] as List<Map<*, *>>

    @Test fun playsAVideoThroughItsView() {
        val a = load("otp-sample")
        assertEquals(1, e.find("onPlatformPlayerCreated")!!.arguments)
        assertTrue(Engine.runUntil(10000) { a.done })
        assertEquals(mapOf("mediaId" to "vid-sample", "title" to "Sample clip", "duration" to 4000L), a.value)
        assertEquals(listOf(2, 2, 1, 1, 3, 3), tracks().map { it["type"] })
        assertNotNull(e.await("onMediaEnded", 60000))
        e.received.forEach { println(it) }
    }
}
