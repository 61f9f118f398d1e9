package com.ralronia.aegis.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import androidx.media3.exoplayer.offline.DownloadService
import com.ralronia.aegis.core.download.DownloadUtils
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService
import example.Engine
import io.flutter.embedding.android.FlutterFragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import videohost.VideoHost

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    val app = RuntimeEnvironment.getApplication()
    val host = VideoHost.start(0).also { System.setProperty("ralronia.api.origin", it.origin()) }
    val e = app.getSystemService(ConnectivityManager::class.java)!!.let { cm ->
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Engine(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get())
    }.also { it.call(VD, "addEventListener", null) }

    @After fun stop() { System.clearProperty("ralronia.api.origin"); host.stop(); DownloadService.clearDownloadManagerHelpers() }

    fun enqueue(id: String, vararg tracks: Int) {
        e.received.clear()
        e.call("com.ralronia.flutter.option_downloader", "downloadOptionsWithToken", hashMapOf("token" to id.replace("vid", "token"), "videoId" to id))
        val o = (e.await("onOptionsReceived", 5000).arguments as Map<*, *>)["downloadOptions"]
        e.call(VD, "enqueue", hashMapOf("arguments" to hashMapOf("downloadSelections" to hashMapOf("downloadOptions" to o, "selectedTrackIndices" to tracks.toList()))))
        Engine.runUntil(5000) { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(VdoDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    fun query(ids: List<String>, statuses: List<Int>) = (e.call(VD, "query", hashMapOf("mediaIds" to ids, "statues" to statuses)).value as List<Map<*, *>>)

    @Test
    fun downloadsTheChosenTracksThroughTheChannel() {
        enqueue("vid-sample", 0, 3, 5)
        assertEquals("vid-sample", (e.await("onCompleted", 20000).arguments as Map<*, *>)["mediaId"])
        assertEquals(listOf(listOf(4, 100, "Sample clip")), query(listOf("vid-sample"), listOf()).map { listOf(it["status"], it["downloadPercent"], it["title"]) })
        val want = setOf("master.m3u8", "v0", "a_hi", "s_fr")
        assertEquals(want, host.requests().filter { it.startsWith("GET /media/vid-sample/") }.map { it.split('/')[3] }.toSet())
        assertEquals(want, DownloadUtils.getDownloadCache(app).keys.map { Uri.parse(it).pathSegments[2] }.toSet())
    }

    companion object { const val VD = "com.ralronia.flutter.video_downloader" }
}
