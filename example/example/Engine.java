// Does the Flutter engine's part for the plug-in under Robolectric: attaches it to a messenger and an
// activity, creates its platform views, and lets a caller play the Dart side of its channels.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.ralronia.flutter.vdoplayer.RalroniaFlutterPlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Engine implements BinaryMessenger.DartSide {
    /** What native code sent to the Dart side, in order. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** The answer of one call from the Dart side; done once the plug-in answered. */
    public static final class Answer implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String error;

        @Override
        public void success(Object result) {
            done = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            done = true;
            error = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "notImplemented" : error != null ? "error " + error : String.valueOf(value);
        }
    }

    public final List<Message> received = new ArrayList<>();
    public final BinaryMessenger messenger = new BinaryMessenger(this);
    public final PlatformViewRegistry registry = new PlatformViewRegistry();
    public final RalroniaFlutterPlugin plugin = new RalroniaFlutterPlugin();
    public final FlutterFragmentActivity activity;

    public Engine(FlutterFragmentActivity activity) {
        this.activity = activity;
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger, registry));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
    }

    @Override
    public void receive(String channel, String method, Object arguments) {
        received.add(new Message(channel, method, arguments));
    }

    /** Sends a call from the Dart side; the answer may come later. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        messenger.send(channel, new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Creates a platform view as the engine does, attaches it to the activity's window and listens to its events. */
    public PlatformView createView(String viewType, int id, Map<String, Object> args) {
        PlatformView view = registry.getFactory(viewType).create(activity, id, args);
        messenger.listen("com.ralronia.flutter.vdoplayer.events_" + id);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView());
        idle();
        return view;
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    public static boolean runUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first message with this method, waiting for it up to timeoutMs; null if none came. */
    public Message await(String method, long timeoutMs) {
        runUntil(timeoutMs, () -> find(method) != null);
        return find(method);
    }

    /** The first message with this method, or the first event with this name. */
    public Message find(String method) {
        for (Message message : received) {
            if (method.equals(message.method) || message.arguments instanceof Map
                    && method.equals(((Map<?, ?>) message.arguments).get("name"))) {
                return message;
            }
        }
        return null;
    }
}
