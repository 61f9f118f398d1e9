/*
 * Checks the plug-in's main channel: getNativeAndroidLibraryVersion answers BuildConfig's version
 * name, and getPlatformVersion answers notImplemented.
 */
package com.ralronia.flutter.vdoplayer

import example.Engine
import io.flutter.embedding.android.FlutterFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun answersItsVersionAndNothingElse() {
        val engine = Engine(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get())
        assertEquals("2.8.1", engine.call("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null).value)
        assertTrue(engine.call("com.ralronia.flutter", "getPlatformVersion", null).notImplemented)
    }
}
