/*
 * Collects player helpers in one object: time, size and bitrate formatting, localized feature
 * titles and icons, the about and feedback dialogs, and device checks for casting, foreground
 * state and decoding. Most user-facing labels go through getLocalizedString, which pairs a lookup
 * key with a resource fallback. The feedback dialog feeds buildReportJson and then
 * sendPlaybackReport, and ReportCallback discards the response. VdoInitParams travel through
 * MediaItem extras as Base64 text: encodeParams produces it, and getParamsFromItem reads it back
 * through decodeParams. The object's only mutable field is the playback speed; each debounce
 * closure keeps its own state.
 */
package com.ralronia.aegis.core.numeric

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Parcel
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.widget.AppCompatTextView
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.R
import com.ralronia.aegis.core.network.NetworkClient
import com.ralronia.aegis.core.report.ReportBody
import com.ralronia.aegis.core.report.ReportContent
import com.ralronia.aegis.core.report.ReportMeta
import com.ralronia.aegis.core.feedback.FeedbackOptions
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.player.VdoInitParams

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.util.Locale

import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PlayerUtils {

    /**
     * Shared by every caller in the process; it starts at 1 and the setter stores any value
     * unchanged.
     */
    private var playbackSpeed: Int = 1

    fun setPlaybackSpeed(speed: Int) {
        playbackSpeed = speed
    }

    fun getPlaybackSpeed(): Int {
        return playbackSpeed
    }

    /**
     * Splits whole seconds into hours, minutes and seconds; the hour part appears only when
     * nonzero, and leftover milliseconds are dropped. Example: 3,725,000 ms gives 3725 s, so h=1,
     * m=2 and s=5, which prints "01:02:05"; 65,000 ms prints "01:05".
     */
    fun formatTime(timeMs: Int): String {
        if (timeMs < 0) return "00:00"
        val total = timeMs / 1000
        val h = total / 3600
        val m = (total - h * 3600) / 60
        val s = total - h * 3600 - m * 60
        var prefix = ""
        if (h > 0) prefix += if (h < 10) "0$h:" else "$h:"
        prefix += if (m > 0) { if (m < 10) "0$m:" else "$m:" } else "00:"
        return if (s < 10) prefix + "0$s" else prefix + s
    }

    fun showAboutDialog(context: Context): Dialog {
        val dialog = BottomSheetDialog(context, R.style.NoBackgroundDialogTheme)
        // The view lookups below find nothing until the layout is set, so this call must come
        // first.
        dialog.setContentView(R.layout.vdo_about_player_dialog_view)
        val closeBtn = dialog.findViewById<ImageView?>(R.id.iv_close)
        val versionTv = dialog.findViewById<AppCompatTextView?>(R.id.tvVersion)
        val streamingTv = dialog.findViewById<AppCompatTextView?>(R.id.tvSecureVideoStreaming)
        streamingTv?.text = getLocalizedString(context, "SECURE_VIDEO_STREAMING", R.string.vdo_secure_video_ralronia)
        closeBtn?.setOnClickListener { dialog.dismiss() }
        versionTv?.text = "1.29.5"
        // Expands the sheet once it is shown, so the whole panel is visible without dragging;
        // design_bottom_sheet is the Material container that holds the content.
        dialog.setOnShowListener {
            BottomSheetBehavior.from(dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!)
                .state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
        return dialog
    }

    fun getFeatureTitle(context: Context, featureName: String): String {
        // Each branch uses String.contains through `in`, so a branch is true when featureName
        // occurs anywhere inside its literal, and the first match wins; names that match nothing
        // get the NOTHING text.
        return when {
            featureName in "captions" -> getLocalizedString(context, "CAPTIONS", R.string.vdo_captions)
            featureName in "aboutPlayer" -> getLocalizedString(context, "ABOUT_PLAYER", R.string.vdo_about_player)
            featureName in "speed" -> getLocalizedString(context, "SPEED", R.string.vdo_video_speed)
            featureName in "quality" -> getLocalizedString(context, "VIDEO_QUALITY", R.string.vdo_video_quality)
            featureName in "chapters" -> getLocalizedString(context, "CHAPTERS", R.string.vdo_chapters)
            featureName in "clearOfflineVideos" -> getLocalizedString(context, "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_offline_videos)
            featureName in "feedback" -> getLocalizedString(context, "FEEDBACK", R.string.vdo_feedback)
            featureName in "captionSearch" -> getLocalizedString(context, "CAPTION_SEARCH", R.string.vdo_caption_search)
            featureName in "saveOffline" -> getLocalizedString(context, "SAVE_OFFLINE", R.string.vdo_save_offline)
            else -> getLocalizedString(context, "NOTHING", R.string.vdo_nothing)
        }
    }

    fun getFeatureIconRes(featureName: String): Int {
        // Uses the same matching as getFeatureTitle; unmatched names return 0, which is not a
        // drawable id.
        return when {
            featureName in "captions" -> R.drawable.vdo_ic_outline_closed_caption_off_24
            featureName in "aboutPlayer" -> R.drawable.vdo_ic_about
            featureName in "speed" -> R.drawable.vdo_ic_video_speed
            featureName in "quality" -> R.drawable.vdo_ic_outline_high_quality_24
            featureName in "chapters" -> R.drawable.vdo_ic_chapters
            featureName in "clearOfflineVideos" -> R.drawable.vdo_ic_outline_delete_forever_24
            featureName in "feedback" -> R.drawable.vdo_ic_feedabck
            featureName in "captionSearch" -> R.drawable.vdo_ic_baseline_manage_search_24
            featureName in "saveOffline" -> R.drawable.vdo_ic_outline_save_offline_24
            else -> 0
        }
    }

    fun showFeedbackDialog(context: Context, otp: String, playbackToken: String): Dialog {
        // The picker listener writes this and the submit handler reads it; it starts at 0 to match
        // the picker's initial minValue.
        var questionIndex = 0
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The margins and the 400 picker height are raw pixels, because LayoutParams take pixel
        // values.
        val margin = 50
        val textLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(margin, 0, margin, 0) }
        val pickerLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 400).apply { setMargins(margin, 0, margin, 0) }

        val picker = NumberPicker(context).apply {
            layoutParams = pickerLp
            maxValue = FeedbackOptions.options.size - 1
            minValue = 0
            // displayedValues needs exactly maxValue - minValue + 1 entries, and mapping every
            // option supplies that count.
            displayedValues = FeedbackOptions.options.map {context.getString(it)}.toTypedArray()
            wrapSelectorWheel = true
            setOnValueChangedListener { _, _, value -> questionIndex = value }
        }

        val editText = EditText(context).apply {
            layoutParams = textLp
            setBackgroundResource(R.drawable.vdo_input_box_bg)
            textSize = 16f
            hint = getLocalizedString(context, "ENTER_YOUR_FEEDBACK", R.string.vdo_enter_your_feedback)
            maxLines = 2
        }

        layout.addView(picker)
        layout.addView(editText)

        return AlertDialog.Builder(context)
            .setPositiveButton(getLocalizedString(context, "SUBMIT", R.string.vdo_submit)) { dialogInterface, _ ->
                val question = context.getString(FeedbackOptions.options[questionIndex])
                sendPlaybackReport(
                    context,
                    buildReportJson(question, editText.text.toString(), otp, playbackToken)
                )
                dialogInterface.dismiss()
            }
            .setNegativeButton(getLocalizedString(context, "DISCARD", R.string.vdo_discard)) { dialog, _ -> dialog.dismiss() }
            .setView(layout)
            .setTitle(getLocalizedString(context, "FEEDBACK_ABOUT_PLAYER", R.string.vdo_feedback_about_player))
            .setIcon(R.drawable.vdo_logo_thumb)
            .show()
    }

    private fun sendPlaybackReport(context: Context, reportData: String?) {
        val url = URL("https://www.player.example/api/playback/report")
        val client = NetworkClient(context)
        // A null report is posted as an empty body, and ReportCallback ignores every outcome, so a
        // failed post goes unreported.
        client.post(url, reportData ?: "", ReportCallback())
    }

    private fun buildReportJson(problemCategory: String, message: String, otp: String, playbackToken: String): String {
        val meta = ReportMeta(otp, playbackToken)
        val content = ReportContent(problemCategory, message)
        // playbackToken goes both at the top level of the body and inside the meta; the posted
        // payload is whatever the body's toString returns.
        val body = ReportBody(playbackToken, meta, content)
        return body.toString()
    }

    fun isEnabled(): Boolean? {
        return try {
            true
        } catch (e: Exception) {
            false
        }
    }

    @Throws(JSONException::class)
    fun getVersionInfoJson(): JSONObject? {
        // Returns null when neither bridge's BuildConfig can be read.
        val info = findSdkVersionInfo() ?: return null
        return JSONObject()
            .put("name", info.platform.tag)
            .put("version", info.versionName)
            .put("versionCode", info.versionCode)
    }

    fun isCastAvailable(context: Context): Boolean {
        val castSupported = isNotTelevision(context) &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        // castSupported is computed first and CastContext.getSharedInstance is still called; if
        // that call throws the result is false, otherwise the earlier check decides.
        return try { CastContext.getSharedInstance(context); castSupported } catch (e: Exception) { false }
    }

    @JvmStatic
    fun deleteFileIfExists(path: String?) {
        // A null path is ignored; a missing file or a failed delete is only logged under the Utils
        // tag and never thrown.
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e("Utils", "Failed to delete file: $path")
                }
            } else {
                Log.e("Utils", "File does not exist: $path")
            }
        }
    }

    fun formatMinutesSeconds(totalSeconds: Int?): String {
        return try {
            // The % 60 drops hours: 3725 s gives 62 % 60 = 2 minutes and 5 seconds, so "02:05". A
            // null argument throws on !!, and the catch returns "00:00".
            String.format(Locale.US, "%02d:%02d", totalSeconds!! / 60 % 60, totalSeconds % 60)
        } catch (e: Exception) { "00:00" }
    }

    fun getLocalizedString(context: Context, key: String, defaultResId: Int): String {
        // The resource default is resolved on every call, before the lookup, and passed to
        // LocalizedStrings as the fallback.
        return LocalizedStrings.getInstance(context).lookup(key, context.getString(defaultResId))
    }

    @JvmStatic
    fun formatTrackLabel(track: Track, otherBitrates: Int, durationMs: Long): String {
        // An explicit label wins; otherwise the label is built from the combined bitrate. Example:
        // 1,500,000 + 128,000 bps gives 1,628,000 / 1024 = 1589 kbps, and a nonzero duration
        // appends the estimated size after a bullet.
        return if (track.label.isNullOrEmpty()) {
            if (durationMs == 0L) {
                String.format(Locale.US, "%s", "${(track.bitrate + otherBitrates) / 1024}kbps")
            } else {
                String.format(
                    Locale.US, "%s  •  %s",
                    "${(track.bitrate + otherBitrates) / 1024}kbps",
                    formatFileSize(track.bitrate + otherBitrates, durationMs)
                )
            }
        } else {
            track.label
        }
    }

    @JvmStatic
    fun filterChapters(startMs: Long, endMs: Long, chapters: ArrayList<Chapter>?): ArrayList<Chapter> {
        val filtered = ArrayList<Chapter>()
        // Null or empty input returns an empty list rather than null.
        if (chapters.isNullOrEmpty()) return filtered
        // Makes sure the preceding chapter is inserted at most once, ahead of the first chapter in
        // range.
        var added = false
        for (i in 0 until chapters.size) {
            // Chapter start times are seconds and are scaled to milliseconds, then compared with
            // both bounds inclusive.
            val timeMs = chapters[i].startTime.toLong() * 1000
            if (timeMs in startMs..endMs) {
                // When the window starts after 0, the chapter already running at startMs is added
                // at offset 0. Example: chapters at 0, 60 and 120 s with a window of
                // 90,000–200,000 ms give chapter 1 at 0, then chapter 2 at (120,000 − 90,000) /
                // 1000 = 30.
                if (!added && i > 0 && startMs > 0) {
                    filtered.add(Chapter(chapters[i - 1].title, 0))
                    added = true
                }
                filtered.add(Chapter(chapters[i].title, ((timeMs - startMs).toInt()) / 1000))
            }
        }
        return filtered
    }

    fun formatFileSize(bitrate: Int, durationMs: Long): String {
        // Bits per second times whole seconds, divided by 8, gives bytes, and the multiplication
        // widens the Int bitrate to Long. Example: 2,000,000 bps for 600,000 ms gives 150,000,000
        // bytes, about 143.05 MB, printed as "143 MB".
        val size = (bitrate * (durationMs / 1000)) / 8
        if (size == 0L) return "-"
        var sizeMB: Float = size.toFloat() / 1048576f
        return when {
            // Any nonzero size under one MB is shown as 1 MB.
            sizeMB < 1 -> String.format(Locale.US, "%1\$d MB", 1)
            sizeMB < 1000 -> String.format(Locale.US, "%1\$.0f MB", sizeMB)
            else -> {
                // Switches to GB at 1000 MB and rounds to one decimal: 1000 MB becomes 0.977,
                // which rounds to "1.0 GB", and 2560 MB becomes "2.5 GB".
                val sizeGB = ((sizeMB / 1024).toDouble() * 10).roundToInt() / 10.0
                String.format(Locale.US, "%.1f GB", sizeGB)
            }
        }
    }

    fun roundTo2Decimals(value: Double): Double {
        // BigDecimal(Double) keeps the exact binary value, so 2.675, which is stored slightly
        // below that, rounds to 2.67 rather than 2.68.
        return BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    fun isValidJson(input: String): Boolean {
        // Tries an object first and then an array: "[1,2]" passes on the second parse, while "42"
        // fails both and returns false.
        return try { JSONObject(input) != null } catch (e: Exception) {
            try { JSONArray(input) != null } catch (e: Exception) { false }
        }
    }

    enum class SecurityLevel {
        L1, L3, NOT_SET
    }

    private fun isNotTelevision(context: Context): Boolean {
        // Only the television UI mode counts; every other mode type passes as non-television.
        return (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Returns true if one of the first frames of the current stack trace has a method name containing [method].
     */
    fun stackContains(method: String): Boolean {
        val stack = Thread.currentThread().stackTrace
        // Scans at most frames 1 through 14; index 0 belongs to the stack-trace call itself and is
        // skipped.
        val limit = if (15 < stack.size) 15 else stack.size
        for (i in 1 until limit) {
            if (stack[i].methodName.contains(method)) return true
        }
        return false
    }

    private fun findSdkVersionInfo(): SdkVersionInfo? {
        return try {
            // React Native's BuildConfig is tried first; Flutter is tried only if that throws, and
            // the result is null when both throw.
            readVersionInfo(SdkVersionInfo.Platform.REACT_NATIVE)
        } catch (e: Exception) {
            try { readVersionInfo(SdkVersionInfo.Platform.FLUTTER) } catch (e: Exception) { null }
        }
    }

    private fun readVersionInfo(platform: SdkVersionInfo.Platform): SdkVersionInfo {
        // The version fields are static, hence get(null); a missing class or field, or a value of
        // another type, throws back to findSdkVersionInfo.
        val buildConfigClass = Class.forName(platform.buildConfigClassName)
        val nameField = buildConfigClass.getField("VDO_VERSION_NAME")
        val codeField = buildConfigClass.getField("VDO_VERSION_CODE")
        val versionName = nameField.get(null) as String
        val versionCode = codeField.get(null) as Int
        return SdkVersionInfo(platform, versionName, versionCode)
    }

    /**
     * Holds the version details read from whichever bridge BuildConfig is present.
     */
    class SdkVersionInfo(
        val platform: Platform,
        val versionName: String,
        val versionCode: Int
    ) {
        /**
         * tag becomes the JSON "name", and buildConfigClassName is the class that readVersionInfo
         * loads by reflection.
         */
        enum class Platform(val tag: String, val buildConfigClassName: String) {
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig")
        }
    }

    // =========================================================================
    // Language
    // =========================================================================

    /**
     * Returns the system locale language tag (e.g. "en-US" or "fr-FR").
     */
    @JvmStatic
    fun getSystemLocaleTag(): String =
        Resources.getSystem()
            .configuration.locales.get(0).toLanguageTag()

    /**
     * Returns index of element closest to `target` in array.
     */
    @JvmStatic
    fun indexOfClosest(arr: FloatArray, target: Float): Int {
        var closestIndex = 0
        // An empty array throws here at arr[0]. The strict < keeps the earliest index on ties: for
        // [0.5, 1.0, 1.5] and target 1.25 the last two diffs are both 0.25, so 1 is returned.
        var smallestDiff = Math.abs(arr[0] - target)
        for (i in 1 until arr.size) {
            val diff = Math.abs(arr[i] - target)
            if (diff < smallestDiff) {
                smallestDiff = diff
                closestIndex = i
            }
        }
        return closestIndex
    }

    /**
     * Returns true if the app is currently in the foreground.
     */
    fun isAppInForeground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills info for the calling process; only IMPORTANCE_FOREGROUND counts,
        // so every lower importance level returns false.
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /**
     * Encode [VdoInitParams] into a Base64 string for storing in
     * [MediaMetadata.extras].
     */
    @JvmStatic
    fun encodeParams(params: VdoInitParams): String {
        val parcel = Parcel.obtain()
        // writeParcelable records the class name ahead of the fields, which readParcelable needs
        // to rebuild the object.
        parcel.writeParcelable(params, 0)
        val bytes = parcel.marshall()
        // The bytes are taken before recycle, because the parcel must not be used after it goes
        // back to the pool.
        parcel.recycle()
        // Base64.DEFAULT may insert line breaks, and decodeParams decodes with the same flag.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * Decode a Base64 string back into [VdoInitParams].
     */
    @JvmStatic
    fun decodeParams(encoded: String): VdoInitParams? {
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end of the data, so it is reset before reading.
        parcel.setDataPosition(0)
        // API 33 and above use the typed readParcelable; older versions use the deprecated
        // overload.
        val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readParcelable(VdoInitParams::class.java.classLoader, VdoInitParams::class.java)
        } else {
            @Suppress("DEPRECATION")
            parcel.readParcelable(VdoInitParams::class.java.classLoader)
        }
        parcel.recycle()
        return params
    }

    // =========================================================================
    // Debounce
    // =========================================================================

    /**
     * Returns a function that, when no run is pending, waits [wait] ms in [scope]
     * and then calls [fn] with the latest argument it received.
     */
    fun debounce(
        wait: Long,
        scope: CoroutineScope,
        fn: (Any?) -> Unit
    ): (Any?) -> Unit {
        // job and lastArg are captured by the returned lambda, so each debounce call gets
        // independent state.
        var job: Job? = null
        var lastArg: Any? = null
        return { arg ->
            lastArg = arg
            // A call made while a run is pending only updates lastArg, so the pending run sees the
            // newest value; a new delay starts only after the previous job has completed.
            if (job == null || job?.isCompleted == true) {
                job = scope.launch {
                    delay(wait)
                    fn(lastArg)
                }
            }
        }
    }

    /**
     * Extract [VdoInitParams] from a [MediaItem]'s [MediaMetadata.extras].
     * Returns null if no params were attached.
     */
    @JvmStatic
    fun getParamsFromItem(item: MediaItem): VdoInitParams? {
        val extras = item.mediaMetadata.extras ?: return null
        // The key has to match the one under which the encodeParams string was stored in the
        // extras.
        val encoded = extras.getString("vdoInitParams") ?: return null
        return decodeParams(encoded)
    }

    // =============================================================================
    // ExoPlayer-only: format decodability check
    // =============================================================================

    /**
     * Returns true if a decoder on the device can handle [format]; also true when
     * no decoder is listed for its mime type or the query fails.
     */
    fun canDecodeFormat(context: Context, format: Format): Boolean {
        return try {
            // Lists only secure, non-tunneling decoders for the sample mime type.
            val decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(
                format.sampleMimeType,
                /* requiresSecureDecoder= */ true,
                /* requiresTunnelingDecoder= */ false
            )
            // An empty decoder list counts as decodable, as does any exception thrown below.
            if (decoderInfos.isEmpty()) return true
            decoderInfos.any { decoderInfo ->
                if (!decoderInfo.isFormatSupported(format)) return@any false
                val w = format.width
                val h = format.height
                val fps = format.frameRate
                // Landscape and square sizes are checked against the decoder's size and frame-rate
                // limits; portrait sizes are checked only against the screen.
                when {
                    w >= h -> decoderInfo.isVideoSizeAndRateSupportedV21(w, h, fps.toDouble())
                    h > w -> fitsScreen(context, w, h)
                    else -> true
                }
            }
        } catch (e: Exception) {
            true
        }
    }

    private fun fitsScreen(context: Context, w: Int, h: Int): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // API 30 and above use the current window bounds; older versions use the default display's
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            return bounds.width() >= w && bounds.height() >= h
        }
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels >= w && metrics.heightPixels >= h
    }

}
