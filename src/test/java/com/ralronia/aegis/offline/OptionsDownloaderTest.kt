package com.ralronia.aegis.offline

import example.Engine
import io.flutter.embedding.android.FlutterFragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import videohost.VideoHost

@RunWith(RobolectricTestRunner::class)
class OptionsDownloaderTest {
    val host = VideoHost.start(0).also { System.setProperty("ralronia.api.origin", it.origin()) }
    val e = Engine(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get())
    val info = "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9"

    @After fun stop() { System.clearProperty("ralronia.api.origin"); host.stop() }

    fun ask(method: String, vararg args: Pair<String, String>): Map<*, *> {
        e.received.clear()
        e.call(CH, method, hashMapOf(*args))
        Engine.runUntil(5000) { e.received.isNotEmpty() }
        return e.received.single().arguments as Map<*, *>
    }

    fun options(m: Map<*, *>) = m["downloadOptions"] as Map<*, *>
    fun error(m: Map<*, *>) = (m["errorDescription"] as Map<*, *>).let { listOf(it["errorCode"], it["httpStatusCode"]) }

    @Test
    fun fetchesOptionsWithOtpOrToken() {
        val o = options(ask("downloadOptionsWithOtp", "otp" to "otp-sample", "playbackInfo" to info, "customPlayerId" to "p"))
        assertEquals(listOf("vid-sample", "otp-sample", info, "p", "Sample clip"),
            listOf(o["mediaId"], o["otp"], o["playbackInfo"], o["customPlayerId"], o["title"]))
        val tracks = o["availableTracks"] as List<Map<*, *>>
        assertEquals(listOf(2, 2, 1, 1, 3, 3), tracks.map { it["type"] })
        assertEquals(listOf(null, null, "en", "hi", "en", "fr"), tracks.map { it["language"] })
        assertTrue(o["licenseExpiry"] as Long - System.currentTimeMillis() in 86_000_000..86_400_000)
        val t = options(ask("downloadOptionsWithToken", "token" to "token-sample", "videoId" to "vid-sample"))
        assertEquals(listOf("vid-sample", "token-sample", 6), listOf(t["mediaId"], t["token"], (t["availableTracks"] as List<*>).size))
    }

    @Test
    fun answersErrorsAndNothingAfterCancel() {
        assertEquals(listOf(4031, 403), error(ask("downloadOptionsWithOtp", "otp" to "bad", "playbackInfo" to info)))
        assertEquals(listOf(4032, 403), error(ask("downloadOptionsWithToken", "token" to "bad", "videoId" to "vid-sample")))
        assertEquals(listOf(4041, 404), error(ask("downloadOptionsWithToken", "token" to "x", "videoId" to "vid-none")))
        e.call(CH, "downloadOptionsWithOtp", hashMapOf("otp" to "otp-sample", "playbackInfo" to info))
        e.call(CH, "cancel", null)
        Engine.runUntil(5000) { "POST /api/playback/options" in host.requests().drop(3) }
        assertEquals("vid-expired", options(ask("downloadOptionsWithToken", "token" to "token-expired", "videoId" to "vid-expired"))["mediaId"])
        assertTrue(host.requests().none { it == "GET /media/vid-sample/master.m3u8" })
    }

    companion object { const val CH = "com.ralronia.flutter.option_downloader" }
}
