// The start: plays the Dart side of the plug-in's jobs under Robolectric, on example.Engine, which
// does the Flutter engine's part, printing each call and what came back. Run it with: mvn -q test -Dtest=Example
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.numeric.PlayerUtils;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;

import androidx.media3.datasource.cache.Cache;

import device.Decoders;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import videohost.VideoHost;

/**
 * Runs under Robolectric's simulated Android, so the activity, services, looper and dialogs below
 * have no device behind them; the main looper only moves when Engine.idle or Engine.runUntil
 * drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The three channel names used more than once; the other channels appear inline at their
     * single call.
     */
    private static final String OPTIONS = "com.ralronia.flutter.option_downloader";
    private static final String DOWNLOADS = "com.ralronia.flutter.video_downloader";
    private static final String PLAYER = "com.ralronia.flutter.vdoplayer_1";
    /**
     * Set at the start of run(); dart() and await() dereference it, so neither may be called
     * before that.
     */
    private Engine engine;
    /**
     * How many entries of engine.received are already printed; await() prints from here to the end
     * and advances it, and it is reset together with the list at 265-266.
     */
    private int printed;

    /** A map as Flutter's codec hands it to native code: a HashMap. */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Pairs each even slot with the next one, e.g. map("otp", "x", "restore", false) gives
        // {otp=x, restore=false}; an odd count throws on keysAndValues[i + 1] and a non-String key
        // throws on the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Sends a call from the Dart side and prints its answer, if one comes. */
    private Engine.Answer dart(String channel, String method, Object arguments) {
        Engine.Answer answer = engine.call(channel, method, arguments);
        // Gives the plug-in 500 ms of main-looper time; an answer that comes later still lands in
        // the returned Answer but is not printed here, which is why load is printed again at 260.
        Engine.runUntil(500, () -> answer.done);
        System.out.println("dart -> " + channel + " " + method + " " + arguments + (answer.done ? "\n   <- " + answer : ""));
        return answer;
    }

    /** Waits for a call or event from native code, printing all that came until then. */
    private Engine.Message await(String method) {
        // Up to 30 s; the result is null if nothing matched, and every message received meanwhile
        // is printed, matching or not.
        Engine.Message message = engine.await(method, 30000);
        for (; printed < engine.received.size(); printed++) System.out.println("   => " + engine.received.get(printed));
        return message;
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so android.R.id.content
        // exists when Engine.createView adds the player to it.
        FlutterFragmentActivity activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        Application app = activity.getApplication();
        VideoHost host = VideoHost.start(0);
        // NetworkClient reads this property on each request and swaps in this origin, so the
        // options and playlist requests reach the local host rather than the host in their URLs.
        System.setProperty("ralronia.api.origin", host.origin());
        // The device's part: its network is up and validated.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The validated capability is set on whatever network getActiveNetwork reports.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        engine = new Engine(activity);
        dart("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null);
        dart("com.ralronia.flutter", "getPlatformVersion", null);

        String playbackInfo = "eyJ2aWRlb0lkIjoidmlkLXNhbXBsZSJ9"; // Base64 of {"videoId":"vid-sample"}
        dart(OPTIONS, "downloadOptionsWithOtp", map("otp", "otp-sample", "playbackInfo", playbackInfo));
        // If onOptionsReceived never came within 30 s, await returns null and this line throws a
        // NullPointerException.
        Object options = ((Map<?, ?>) await("onOptionsReceived").arguments).get("downloadOptions");
        dart(DOWNLOADS, "addEventListener", null);
        // The indices point into the options' available tracks, which OptionsDownloader orders as
        // video variants, then audio, then captions; which kind 0, 2 and 4 are depends on how many
        // of each the playlist lists.
        dart(DOWNLOADS, "enqueue", map("arguments", map("downloadSelections",
                map("downloadOptions", options, "selectedTrackIndices", List.of(0, 2, 4)))));
        // Android's part: it starts the download service that was asked for.
        Engine.runUntil(5000, () -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(VdoDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("onCompleted");
        dart(DOWNLOADS, "query", map("mediaIds", List.of("vid-sample"), "statues", List.of()));

        // The device's part: its media decoders.
        Decoders.register();
        dart("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings",
                map("maxBufferMs", 30000, "vdoPlaybackMode", "VdoPlaybackMode.continuePlaybackOnBackPress"));
        dart("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching",
                map("mediaId", "vid-sample", "vdoLanguageCode", "hi", "cacheSizeInMb", 50));
        Cache cache = VdoPreCacheManager.getInstance(app, new Config()).getCache();
        // The wait's result is ignored: after 10 s without a key for the "hi" language asked for
        // at 250, the print below shows whatever keys the cache holds, sorted by the TreeSet.
        Engine.runUntil(10000, () -> cache.getKeys().stream().anyMatch(key -> key.contains("/a_hi/s1")));
        System.out.println("pre-cached: " + new TreeSet<>(cache.getKeys()));
        // Id 1 makes Engine listen on the events channel ending in "_1", which is where the
        // player's events come from.
        PlatformView view = engine.createView(
                "com.ralronia.flutter/vdoplayerui", 1, map("showControls", true, "aspectRatio", 1.5));
        Engine.Answer load = dart(PLAYER, "load",
                map("embedInfo", map("otp", "otp-sample", "playbackInfo", playbackInfo), "restore", false));
        await("onMediaEnded");
        System.out.println("load <- " + load);
        View frame = activity.getSupportFragmentManager().findFragmentByTag("VdoPlayerUIFragment").requireView();
        frame.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY));
        // Both measure specs are exactly 640, so the printed size shows how the frame fits the
        // aspectRatio of 1.5 into a square.
        System.out.println("player frame in 640x640: " + frame.getMeasuredWidth() + "x" + frame.getMeasuredHeight());
        // In continuePlaybackOnBackPress the player plays on after Dart disposes the view.
        engine.received.clear();
        printed = 0;
        dart(PLAYER, "seek", 0);
        view.dispose();
        System.out.println("view disposed");
        await("onMediaEnded");

        Dialog about = PlayerUtils.INSTANCE.showAboutDialog(activity);
        // Runs the queued main-looper work so the dialog's views are ready before their texts are
        // read.
        Engine.idle();
        System.out.println("about dialog: " + ((TextView) about.findViewById(R.id.tvVersion)).getText()
                + " / " + ((TextView) about.findViewById(R.id.tvSecureVideoStreaming)).getText());
        about.findViewById(R.id.iv_close).performClick();
        // The ralronia.api.origin property stays set after this.
        host.stop();
    }
}
