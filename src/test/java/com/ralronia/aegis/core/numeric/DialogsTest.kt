/*
 * Robolectric tests of PlayerUtils' dialogs and feature lookups, run against a
 * FlutterFragmentActivity. The feedback test needs a running VideoHost. Its origin is set as the
 * ralronia.api.origin system property when the test instance is built. After each test the
 * property is cleared and the host is stopped. Engine.idle and Engine.runUntil let pending work
 * run between an action and the assertions on it.
 */
package com.ralronia.aegis.core.numeric

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import example.Engine
import io.flutter.embedding.android.FlutterFragmentActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import videohost.VideoHost

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and its own
     * property value.
     */
    private val host = VideoHost.start(0).also { System.setProperty("ralronia.api.origin", it.origin()) }

    @After
    fun stopHost() {
        System.clearProperty("ralronia.api.origin")
        host.stop()
    }

    @Test
    fun aboutDialogShowsVersionAndCloses() {
        // Engine.idle lets pending work run before the version and caption texts are read.
        val dialog = PlayerUtils.showAboutDialog(activity)
        Engine.idle()
        assertEquals("1.29.5", dialog.findViewById<AppCompatTextView>(R.id.tvVersion)!!.text.toString())
        assertEquals(activity.getString(R.string.vdo_secure_video_ralronia),
            dialog.findViewById<AppCompatTextView>(R.id.tvSecureVideoStreaming)!!.text.toString())
        // Clicking the close icon must dismiss the dialog.
        dialog.findViewById<ImageView>(R.id.iv_close)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * The first dialog is discarded with the negative button. The final check that exactly one
     * report arrived shows that discarding posted nothing.
     */
    @Test
    fun feedbackSubmitPostsTheReportAndDiscardPostsNothing() {
        (PlayerUtils.showFeedbackDialog(activity, "otp-sample", "token-1") as AlertDialog)
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val dialog = PlayerUtils.showFeedbackDialog(activity, "otp-sample", "token-1") as AlertDialog
        // find walks the decor view depth first and returns the first NumberPicker it meets.
        val picker = dialog.window!!.decorView.find(NumberPicker::class.java)
        // setValueInternal with notify set to true sets value 2 as a user scroll would, so the
        // dialog's value-change listener fires. Value 2 is expected to give the audio category
        // that is checked below.
        ReflectionHelpers.callInstanceMethod<Any>(picker, "setValueInternal",
            ClassParameter.from(Int::class.java, 2), ClassParameter.from(Boolean::class.java, true))
        ((picker!!.parent as ViewGroup).getChildAt(1) as EditText).setText("no sound")
        // Submitting sends the report to the host asynchronously, so the test waits up to 5000 for
        // it to arrive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Engine.runUntil(5000) { host.reports().isNotEmpty() }
        // This wait has a condition that never holds, which gives any second report time to arrive
        // before the count is checked.
        Engine.runUntil(200) { false }
        assertEquals(1, host.reports().size)
        val report = JSONObject(host.reports()[0])
        assertEquals("token-1", report.getString("playbackToken"))
        // otp and playbackToken are read from the report's meta object.
        assertEquals("otp-sample token-1", report.getJSONObject("meta").let { "${it["otp"]} ${it["playbackToken"]}" })
        assertEquals("${activity.getString(R.string.vdo_feedback_audio)} no sound",
            report.getJSONObject("content").let { "${it["problemCategory"]} ${it["message"]}" })
    }

    /**
     * An unknown feature name, here volume, gives the title Nothing and icon 0.
     */
    @Test
    fun namesAndIconsOfFeatures() {
        assertEquals("Video quality", PlayerUtils.getFeatureTitle(activity, "quality"))
        assertEquals(R.drawable.vdo_ic_outline_high_quality_24, PlayerUtils.getFeatureIconRes("quality"))
        assertEquals("Nothing", PlayerUtils.getFeatureTitle(activity, "volume"))
        assertEquals(0, PlayerUtils.getFeatureIconRes("volume"))
        assertEquals("Captions", PlayerUtils.getFeatureTitle(activity, "caption"))
        assertEquals(R.drawable.vdo_ic_outline_closed_caption_off_24, PlayerUtils.getFeatureIconRes("caption"))
    }

    /**
     * Depth-first search. Returns this view if it is of the given type, otherwise the first match
     * among the children in order. A leaf that doesn't match gives null.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }
}
