/*
 * Robolectric tests that pin PlayerUtils' and NumberUtils' formatting, chapter filtering, lookup
 * helpers, init-params encoding and platform checks to fixed results. The expected strings act as
 * the contract: time formatters pad each field to two digits, sizes use MB or GB, and the version
 * info matches the numbers in BuildConfig. checksThePlatform also registers a fake decoder with
 * ShadowMediaCodecList and drives a debounced callback on a TestScope's virtual clock.
 */
package com.ralronia.aegis.core.numeric

import android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback
import android.media.MediaFormat
import androidx.core.os.bundleOf
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.player.VdoInitParams
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun formatsTimesTracksSizesAndNumbers() {
        // Input is in milliseconds. 3_725_000 ms is 1 h 2 min 5 s, which gives 01:02:05. Under an
        // hour the hour field is left out, and a negative time shows 00:00.
        assertEquals("01:02:05", PlayerUtils.formatTime(3_725_000))
        assertEquals("01:05", PlayerUtils.formatTime(65_000))
        assertEquals("00:00", PlayerUtils.formatTime(-1))
        // Input is in seconds. 3725 s is 62 min 5 s, yet the result is 02:05, so only the minutes
        // past the hour are shown. A null input shows 00:00.
        assertEquals("02:05", PlayerUtils.formatMinutesSeconds(3725))
        assertEquals("00:00", PlayerUtils.formatMinutesSeconds(null))
        // With no label, the bitrate shows as 2_048_000 / 1024 = 2000 kbps. A third argument of
        // 60_000 adds the size after a bullet. A label such as 720p replaces the bitrate.
        val track = Track(0, 2, null, null, 2_048_000)
        assertEquals("2000kbps", PlayerUtils.formatTrackLabel(track, 0, 0))
        assertEquals("2000kbps  •  15 MB", PlayerUtils.formatTrackLabel(track, 0, 60_000))
        assertEquals("720p", PlayerUtils.formatTrackLabel(Track(0, 2, null, "720p", 1), 0, 0))
        // The numbers fit bitrate × seconds ÷ 8 in 1024-based units. 1_000_000 over 60_000 ms is
        // 7.5e6 bytes ≈ 7.15 MiB, shown as 7 MB. Over 10_000_000 ms it is 1.25e9 bytes ≈ 1.16 GiB,
        // shown as 1.2 GB. 125 000 bytes still shows 1 MB, and a zero bitrate shows a dash.
        assertEquals("7 MB", PlayerUtils.formatFileSize(1_000_000, 60_000))
        assertEquals("1 MB", PlayerUtils.formatFileSize(1_000_000, 1_000))
        assertEquals("1.2 GB", PlayerUtils.formatFileSize(1_000_000, 10_000_000))
        assertEquals("-", PlayerUtils.formatFileSize(0, 60_000))
        // The double nearest to 2.675 lies just below it, so rounding to two decimals gives 2.67,
        // not 2.68.
        assertEquals(2.67, PlayerUtils.roundTo2Decimals(2.675), 0.0)
        // 0.15 rounded to one significant digit is 0.2. Zero and 1.0 come back unchanged.
        assertEquals(0.2, NumberUtils.roundSignificant(0.15, 1), 0.0)
        assertEquals(0.0, NumberUtils.roundSignificant(0.0, 3), 0.0)
        assertEquals(1.0, NumberUtils.roundSignificant(1.0, 3), 0.0)
        // formatTrimmed drops a trailing .0 and does not use exponent form for 3e9. 0.05 comes out
        // as 0.1.
        assertEquals("1200", NumberUtils.formatTrimmed(1200.0))
        assertEquals("3000000000", NumberUtils.formatTrimmed(3e9))
        assertEquals("0.1", NumberUtils.formatTrimmed(0.05))
        // 1200.0 counts 4 significant digits, trailing zeros included, and 0.05 counts 3.
        assertEquals(4, NumberUtils.countSignificantDigits(1200.0))
        assertEquals(3, NumberUtils.countSignificantDigits(0.05))
    }

    @Test
    fun filtersChaptersAndLooksUp() {
        // Chapter start times are in seconds: 0, 60 and 120.
        val chapters = arrayListOf(Chapter("a", 0), Chapter("b", 60), Chapter("c", 120))
        // The window is 90_000 to 200_000 ms. It drops a, which ends where b starts at 60 s. b
        // spans 90 s, so it restarts at 0. c moves from 120 s to 120 − 90 = 30 s.
        val window = PlayerUtils.filterChapters(90_000, 200_000, chapters)
        assertEquals(listOf("b" to 0, "c" to 30), window.map { it.title to it.startTime })
        assertTrue(PlayerUtils.filterChapters(0, 1000, arrayListOf()).isEmpty())
        // The distances from 1.1 are 0.6, 0.1 and 0.4, so index 1 is closest.
        assertEquals(1, PlayerUtils.indexOfClosest(floatArrayOf(0.5f, 1f, 1.5f), 1.1f))
        // Only an object or an array counts as JSON. A bare number is rejected.
        assertTrue(PlayerUtils.isValidJson("{\"a\":1}"))
        assertTrue(PlayerUtils.isValidJson("[1]"))
        assertFalse(PlayerUtils.isValidJson("5"))
        // This test method is on the call stack while the check runs, so its name is found.
        assertTrue(PlayerUtils.stackContains("filtersChaptersAndLooksUp"))
        assertFalse(PlayerUtils.stackContains("noSuchMethod"))
    }

    @Test
    fun keepsParamsInMediaItems() {
        val params = VdoInitParams("otp-sample", "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9")
        // encodeParams and decodeParams must round-trip both fields.
        val decoded = PlayerUtils.decodeParams(PlayerUtils.encodeParams(params))!!
        assertEquals(params.otp to params.playbackInfo, decoded.otp to decoded.playbackInfo)
        // getParamsFromItem reads the encoded params from the media metadata extras under the key
        // vdoInitParams. An item with no extras gives null.
        val extras = bundleOf("vdoInitParams" to PlayerUtils.encodeParams(params))
        val item = MediaItem.Builder().setMediaMetadata(MediaMetadata.Builder().setExtras(extras).build()).build()
        assertEquals("otp-sample", PlayerUtils.getParamsFromItem(item)!!.otp)
        assertNull(PlayerUtils.getParamsFromItem(MediaItem.Builder().build()))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun checksThePlatform() {
        // Name, version and code must be flutter, 2.8.1 and 20801, the values in the plug-in's
        // BuildConfig.
        val info = PlayerUtils.getVersionInfoJson()!!
        assertEquals("flutter 2.8.1 20801", "${info["name"]} ${info["version"]} ${info["versionCode"]}")
        // These follow Robolectric's default environment: no cast, the app in the foreground, and
        // locale en-US.
        assertFalse(PlayerUtils.isCastAvailable(context))
        assertTrue(PlayerUtils.isAppInForeground())
        assertEquals("en-US", PlayerUtils.getSystemLocaleTag())
        val avc = { width: Int, height: Int -> Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(width).setHeight(height).build() }
        // Registers one hardware H.264 decoder that advertises secure playback at 1920×1080.
        val format = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080)
        format.setFeatureEnabled(FEATURE_SecurePlayback, true)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("secure.avc").setIsSoftwareOnly(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setColorFormats(intArrayOf(0x7f420888)).build()).build())
        // MediaCodecUtil caches decoder lists, so the cache is cleared for the new codec to be
        // seen.
        MediaCodecUtil.clearDecoderInfoCache()
        // A 4000×3000 H.264 format exceeds the registered decoder and is rejected. The same size
        // as H.265, which has no registered decoder, is accepted.
        assertTrue(PlayerUtils.canDecodeFormat(context, avc(4000, 3000).buildUpon().setSampleMimeType(MimeTypes.VIDEO_H265).build()))
        assertFalse(PlayerUtils.canDecodeFormat(context, avc(4000, 3000)))

        val file = File(context.filesDir, "f").apply { writeText("x") }
        // Deletes an existing file. A second call on the now-missing file and a call with a null
        // path must not throw.
        PlayerUtils.deleteFileIfExists(file.path)
        assertFalse(file.exists())
        PlayerUtils.deleteFileIfExists(file.path)
        PlayerUtils.deleteFileIfExists(null)

        val scope = TestScope()
        val calls = mutableListOf<Any?>()
        // Three calls inside the 300 ms window collapse into one call carrying the last value, 3,
        // once the virtual clock has advanced.
        val debounced = PlayerUtils.debounce(300, scope) { calls.add(it) }
        debounced(1); debounced(2); debounced(3)
        scope.advanceUntilIdle()
        assertEquals(listOf<Any?>(3), calls)
    }
}
