/*
 * End-to-end Robolectric tests of the Flutter download channels. Dart calls go through Engine on
 * the option_downloader and video_downloader channels, a VideoHost serves the media, and
 * VdoDownloadService is started by hand from the intent the app asked to start. Each test instance
 * starts its own host, points the ralronia.api.origin property at it, marks the active network
 * validated and subscribes to download events, whose messages collect in engine.received. Teardown
 * clears the property, stops the host and clears media3's DownloadService helpers so that no
 * download manager carries over between tests.
 */
package com.ralronia.aegis.offline

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.os.Process
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.DownloadRequest as ExoDownloadRequest
import com.ralronia.aegis.R
import com.ralronia.aegis.core.download.DownloadUtils
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService
import example.Engine
import io.flutter.embedding.android.FlutterFragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    val host = VideoHost.start(0).also { System.setProperty(ORIGIN, it.origin()) }
    /**
     * The network is marked validated before the activity is built, ahead of any download.
     */
    val engine = app.getSystemService(ConnectivityManager::class.java)!!.let { connectivity ->
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        Engine(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get())
    }.also { it.call(VIDEO_DOWNLOADER, "addEventListener", null) }
    /**
     * Built lazily, only when enqueue first needs to deliver a start intent.
     */
    val service by lazy { Robolectric.buildService(VdoDownloadService::class.java).create() }
    val info = "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9"

    @After fun stop() { System.clearProperty(ORIGIN); host.stop(); DownloadService.clearDownloadManagerHelpers() }

    /**
     * Clears earlier messages, sends one call and waits up to 5000 for a reply. single() throws if
     * more or fewer than one message arrived, so each answer is exactly one callback.
     */
    fun ask(method: String, vararg arguments: Pair<String, String>): Map<*, *> {
        engine.received.clear()
        engine.call(OPTION_DOWNLOADER, method, hashMapOf(*arguments))
        Engine.runUntil(5000) { engine.received.isNotEmpty() }
        return engine.received.single().arguments as Map<*, *>
    }

    fun errorOf(answer: Map<*, *>) = (answer["errorDescription"] as Map<*, *>).let { listOf(it["errorCode"], it["httpStatusCode"]) }
    /**
     * The token is derived from the id, so vid-sample becomes token-sample.
     */
    fun optionsWithToken(id: String) = ask("downloadOptionsWithToken", "token" to id.replace("vid", "token"), "videoId" to id)["downloadOptions"] as Map<*, *>
    fun await(method: String) = engine.await(method, 30000).arguments as Map<*, *>
    /**
     * Empty id and status lists match every download, as the tests below show.
     */
    fun query(ids: List<String>, statuses: List<Int>) = engine.call(VIDEO_DOWNLOADER, "query", hashMapOf("mediaIds" to ids, "statues" to statuses)).value as List<Map<*, *>>

    fun optionsWithOtp() = ask("downloadOptionsWithOtp", "otp" to "otp-sample", "playbackInfo" to info, "customPlayerId" to "p")["downloadOptions"] as Map<*, *>

    /**
     * Nests the selection the way MessageUtils.downloadRequestFromMap reads it: arguments, then
     * downloadSelections, then selectedTrackIndices.
     */
    fun requestDownload(options: Map<*, *>, trackIndices: List<Int>) =
        engine.call(VIDEO_DOWNLOADER, "enqueue", hashMapOf("arguments" to hashMapOf("downloadSelections" to hashMapOf("downloadOptions" to options, "selectedTrackIndices" to trackIndices))))

    /**
     * Robolectric does not run started services by itself. After the enqueue call, this waits for
     * the start intent, runs the beforeStart hook, then delivers the intent to the service with
     * start id 1.
     */
    fun enqueue(id: String, vararg trackIndices: Int, options: Map<*, *> = optionsWithToken(id), beforeStart: () -> Unit = {}): Engine.Answer {
        val answer = requestDownload(options, trackIndices.toList())
        Engine.runUntil(5000) { shadowOf(app).peekNextStartedService() != null }
        beforeStart()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        return answer
    }

    @Test
    fun fetchesOptionsWithOtpOrToken() {
        val options = optionsWithOtp()
        // The otp options echo the inputs and add the mediaId and title that the host returns.
        assertEquals(listOf("vid-sample", "otp-sample", info, "p", "Sample clip"), listOf("mediaId", "otp", "playbackInfo", "customPlayerId", "title").map { options[it] })
        val tracks = options["availableTracks"] as List<Map<*, *>>
        // There are six tracks: two of type 2, two of type 1 in en and hi, and two of type 3 in en
        // and fr.
        assertEquals(listOf(2, 2, 1, 1, 3, 3), tracks.map { it["type"] })
        assertEquals(listOf(null, null, "en", "hi", "en", "fr"), tracks.map { it["language"] })
        // licenseExpiry is an epoch millisecond time about one day ahead. 86_400_000 ms is 24 h,
        // and the range allows 400 s for the time the call took.
        assertTrue(options["licenseExpiry"] as Long - System.currentTimeMillis() in 86_000_000..86_400_000)
        assertEquals("token-sample", optionsWithToken("vid-sample")["token"])
    }

    @Test
    fun answersErrorsAndNothingAfterCancel() {
        // A bad otp and a bad token give different codes, 4031 and 4032, both with HTTP 403.
        assertEquals(listOf(4031, 403), errorOf(ask("downloadOptionsWithOtp", "otp" to "bad", "playbackInfo" to info)))
        assertEquals(listOf(4032, 403), errorOf(ask("downloadOptionsWithToken", "token" to "bad", "videoId" to "vid-sample")))
        // A failing enqueue ends its call with an error whose message begins with the code and a
        // colon.
        val enqueued = requestDownload(mapOf("otp" to "bad", "playbackInfo" to info), listOf(0))
        assertTrue(Engine.runUntil(5000) { enqueued.done })
        assertEquals("4031", enqueued.error.substringBefore(":"))
        // After cancel, the pending options fetch must not continue. Its first request reaches the
        // host, but the master playlist is never requested, and a later call still gets its
        // answer.
        val before = host.requests().size
        engine.call(OPTION_DOWNLOADER, "downloadOptionsWithOtp", hashMapOf("otp" to "otp-sample", "playbackInfo" to info))
        engine.call(OPTION_DOWNLOADER, "cancel", null)
        Engine.runUntil(5000) { host.requests().size > before }
        assertEquals("vid-expired", optionsWithToken("vid-expired")["mediaId"])
        assertTrue(host.requests().none { it == "GET /media/vid-sample/master.m3u8" })
    }

    @Test
    fun downloadsTheChosenTracksThroughTheChannel() {
        // Indices 0, 3 and 5 pick the first type-2 track, the hi type-1 track and the fr type-3
        // track. Exactly their files, v0, a_hi and s_fr, plus master.m3u8 are fetched and cached.
        assertTrue(enqueue("vid-sample", 0, 3, 5, options = optionsWithOtp()).done)
        assertEquals("vid-sample", await("onCompleted")["mediaId"])
        // Events first appear in this order.
        assertEquals(listOf("onOptionsReceived", "onQueued", "onChanged", "onCompleted"), engine.received.map { it.method }.distinct())
        // A finished download reports status 4 and 100 percent.
        assertEquals(listOf(listOf(4, 100, "Sample clip")), query(listOf("vid-sample"), listOf()).map { listOf(it["status"], it["downloadPercent"], it["title"]) })
        val want = setOf("master.m3u8", "v0", "a_hi", "s_fr")
        assertEquals(want, host.requests().filter { it.startsWith("GET /media/") }.map { it.split('/')[3] }.toSet())
        assertEquals(want, DownloadUtils.getDownloadCache(app).keys.map { Uri.parse(it).pathSegments[2] }.toSet())
    }

    @Test
    fun mapsStatusesFiltersQueriesAndChecksExpiry() {
        val request = ExoDownloadRequest.Builder("m", Uri.EMPTY).build()
        // media3's states queued 0, stopped 1, downloading 2, completed 3, failed 4, removing 5
        // and restarting 7 map to 1, 2, 3, 4, 5, 7 and 8. The failed case is built with failure
        // reason 1, and the others with none.
        assertEquals(listOf(1, 2, 3, 4, 5, 7, 8), listOf(0, 1, 2, 3, 4, 5, 7).map { DownloadStatus.getDownloadStatus(Download(request, it, 0, 0, 0, 0, if (it == 4) 1 else 0)).status })
        enqueue("vid-sample", 0); await("onCompleted")
        enqueue("vid-expired", 0); await("onCompleted")
        assertEquals(2, query(listOf(), listOf()).size)
        // Id and status filters combine, and the unknown id x matches nothing.
        assertEquals(listOf("vid-expired"), query(listOf("vid-expired", "x"), listOf(4)).map { it["mediaId"] })
        // No completed download has status 1, 2, 3 or 5.
        assertEquals(0, query(listOf(), listOf(1, 2, 3, 5)).size)
        // isExpired takes a bare media id. An unknown id answers false.
        assertEquals(listOf(true, false, false), listOf("vid-expired", "vid-sample", "x").map { engine.call(VIDEO_DOWNLOADER, "isExpired", it).value })
    }

    @Test
    fun stopsResumesAndRemoves() {
        enqueue("vid-sample", 0)
        engine.call(VIDEO_DOWNLOADER, "stopDownload", "vid-sample")
        // A stopped download shows status 2 in queries.
        assertTrue(Engine.runUntil(5000) { query(listOf(), listOf(2)).isNotEmpty() })
        engine.call(VIDEO_DOWNLOADER, "resumeDownload", "vid-sample")
        await("onCompleted")
        engine.call(VIDEO_DOWNLOADER, "remove", "vid-sample")
        assertEquals("vid-sample", await("onDeleted")["mediaId"])
        // Removing a download clears both its status record and every cache key.
        assertEquals(0, query(listOf(), listOf()).size + DownloadUtils.getDownloadCache(app).keys.size)
    }

    @Test
    fun notifiesProgressThenCompletionAndFailure() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun titleAndText(id: Int) = notifications.getNotification(id).extras.run { listOf(getCharSequence(Notification.EXTRA_TITLE), getCharSequence(Notification.EXTRA_BIG_TEXT)).map { "$it" } }
        var progress = listOf<String>()
        // The process is reported as cached, which means in the background, for the whole test.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().apply { pid = Process.myPid(); importance = IMPORTANCE_CACHED }))
        // Captures notification 1 at the moment the download completes, while it still shows
        // progress.
        DownloadUtils.getDownloadManager(app).addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) { if (download.state == Download.STATE_COMPLETED) progress = titleAndText(1) }
        })
        enqueue("vid-sample", 0)
        await("onCompleted")
        // Progress uses notification id 1, completion id 2 and failure id 3. Each is titled with
        // media3's download strings and shows the clip title as big text.
        assertEquals(listOf(app.getString(R.string.exo_download_downloading), "Sample clip"), progress)
        assertEquals(listOf(app.getString(R.string.exo_download_completed), "Sample clip"), titleAndText(2))
        // The host is stopped after the start intent is seen but before the service runs, so the
        // download fails with status 5.
        enqueue("vid-expired", 0) { host.stop() }
        assertEquals(5, (await("onFailed")["downloadStatus"] as Map<*, *>)["status"])
        assertEquals(listOf(app.getString(R.string.exo_download_failed), "Expired clip"), titleAndText(3))
    }

    companion object {
        const val ORIGIN = "ralronia.api.origin"
        const val OPTION_DOWNLOADER = "com.ralronia.flutter.option_downloader"
        const val VIDEO_DOWNLOADER = "com.ralronia.flutter.video_downloader"
    }
}
