// The start: does the Flutter engine's part under Robolectric and plays the Dart side of the
// plug-in's jobs, printing each call and what came back. Run it with: mvn -q test -Dtest=Example
package example;

import android.app.Dialog;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.numeric.PlayerUtils;

import io.flutter.embedding.android.FlutterFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private Engine engine;

    private void dart(String channel, String method, Object arguments) {
        Engine.Answer answer = engine.call(channel, method, arguments);
        Engine.runUntil(5000, () -> answer.done);
        System.out.println("dart -> " + channel + " " + method + " " + arguments + "\n   <- " + answer);
    }

    @Test
    public void run() {
        FlutterFragmentActivity activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        engine = new Engine(activity);
        dart("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null);
        dart("com.ralronia.flutter", "getPlatformVersion", null);

        Dialog about = PlayerUtils.INSTANCE.showAboutDialog(activity);
        Engine.idle();
        System.out.println("about dialog: " + ((TextView) about.findViewById(R.id.tvVersion)).getText()
                + " / " + ((TextView) about.findViewById(R.id.tvSecureVideoStreaming)).getText());
        about.findViewById(R.id.iv_close).performClick();
    }
}
