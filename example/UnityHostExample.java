/*
 * Boots the app's launcher activity under Robolectric, feeds the chat plug-in the commands the
 * game sends at start, and captures the result twice: as console text and as a PNG. The commands
 * go through NativeAndroidChatPlugin.Dispatch in a fixed order. The main looper is then advanced
 * so the queued UI work runs. Finally, the latest dialog's decor view is drawn into a bitmap;
 * NATIVE graphics mode is what makes that drawing produce real pixels.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.NativeAndroidChatPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does what the game does at start, under Robolectric: starts the launcher activity, opens the chat
 * page with one message, prints what the plug-ins sent to the game and saves the chat window as
 * target/chat-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest's launch intent instead of being named here,
        // so the example follows whatever activity the package declares; when none is declared,
        // launch is null and the lookup below throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();

        // Names the game object before Show, so that the messages the plug-in sends to the game,
        // printed below, are addressed to it.
        NativeAndroidChatPlugin.Dispatch("SetUnityGameObject", "ChatBridge");
        NativeAndroidChatPlugin.Dispatch("Show", "{\"sessionId\":\"demo\",\"title\":\"Chat\",\"placeholder\":\"Say something\","
                + "\"mode\":\"DirectMessage\",\"settingsEnabled\":true}");
        NativeAndroidChatPlugin.Dispatch("AppendMessage", "{\"id\":\"m1\",\"senderName\":\"Companion\",\"content\":\"Hello from the game!\","
                + "\"timestampMs\":" + System.currentTimeMillis() + ",\"time\":\"10:00\"}");
        // Advances one second of simulated time so that posted layout, animation and delayed work
        // finish before the message list and the window are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Messages sent to the game:");
        for (String message : UnityPlayer.sentMessages) {
            System.out.println("  " + message);
        }

        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which depends on the
        // w360dp-h720dp-xhdpi qualifiers (two pixels per dp).
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/chat-window.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Chat window saved to target/chat-window.png");
    }
}
