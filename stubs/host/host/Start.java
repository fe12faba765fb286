// The start: the host's part that a device plays for the app. It starts the service stand-in,
// launches MainActivity under Robolectric (the Android host here), keeps the main looper in step
// with real time, builds the activity that the app starts, sends the remote keys and touches named
// in the settings, and prints what the screen shows whenever it changes. See the README.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import cn.lantebex.tv.MainActivity;
import cn.lantebex.tv.R;
import cn.lantebex.tv.VideoPlayerActivity;

import java.io.File;
import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's H.264 decoder: Robolectric has none, and without one no video format is reported. */
    public static void registerDecoders() {
        MediaCodecUtil.clearDecoderInfoCache();
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileBaseline;
        avc.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[]{avc})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // The fake decoder copies each input buffer straight to its output, with 100,000-byte
        // buffers, so frames pass through undecoded, unlike a real H.264 decoder.
        ShadowMediaCodec.addDecoder("fake.avc", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** The key or touch events of a setting such as "8:DOWN,10:CENTER", by the second they are due. */
    static TreeMap<Double, String> schedule(String setting) {
        TreeMap<Double, String> events = new TreeMap<>();
        for (String item : setting == null ? new String[0] : setting.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length == 2) {
                events.put(Double.parseDouble(parts[0]), parts[1].trim().toUpperCase());
            }
        }
        return events;
    }

    @Test
    public void run() throws Exception {
        // Robolectric runs an animation's frames at once, moving its clock by each: end them at the first.
        ValueAnimator.setDurationScale(0);
        ServiceStub stub = new ServiceStub(new File(System.getProperty("tv.data", "stubs/data")));
        ArchiveShadow.installAppSignedLike(new File(System.getProperty("stubs.dir", "stubs"), "data/tvapp.apk"));
        stub.answer = System.getProperty("tv.answer", "");
        stub.logAnswer = System.getProperty("tv.log", "");
        stub.ipv6 = System.getProperty("tv.ipv6", "");
        stub.start();
        registerDecoders();
        TreeMap<Double, String> keys = schedule(System.getProperty("tv.keys"));
        TreeMap<Double, String> touches = schedule(System.getProperty("tv.touch"));
        double seconds = Double.parseDouble(System.getProperty("tv.seconds", "30"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            printInstaller(main.get());
            System.out.println("[host] the app exited");
        }));
        ActivityController<? extends Activity> front = main;
        long begin = System.nanoTime();
        long last = begin;
        String shown = "";
        while (true) {
            // The main looper's clock is kept in step with real time.
            Thread.sleep(20);
            long real = System.nanoTime();
            // Unlike a device's looper, which runs tasks as they fall due, this one runs every
            // task due in the elapsed time in one batch about each 20 ms, so a callback can fire
            // up to a tick late and together with others.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(real - last));
            last = real;
            double now = (real - begin) / 1e9;
            if (front == main) {
                Intent started = shadowOf(main.get()).peekNextStartedActivity();
                if (started != null && VideoPlayerActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
                    shadowOf(main.get()).getNextStartedActivity();
                    System.out.println("[host] " + String.format("%.1f", now) + "s starting VideoPlayerActivity");
                    main.pause().stop();
                    front = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
                    continue;
                }
                printInstaller(main.get());
            }
            while (!keys.isEmpty() && keys.firstKey() <= now) {
                String key = keys.pollFirstEntry().getValue();
                System.out.println("[host] " + String.format("%.1f", now) + "s key " + key);
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + (key.matches("UP|DOWN|LEFT|RIGHT|CENTER") ? "DPAD_" + key : key));
                // Unlike a held remote key, each key is a down and an up sent back to back, with
                // no time between them and no repeat.
                front.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                front.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            while (!touches.isEmpty() && touches.firstKey() <= now) {
                String touch = touches.pollFirstEntry().getValue();
                System.out.println("[host] " + String.format("%.1f", now) + "s touch " + touch);
                View video = front.get().findViewById(R.id.video_view);
                if (video != null) {
                    touch(video, touch);
                }
            }
            String screen = screen(front.get());
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("[host] " + String.format("%.1f", now) + "s " + front.get().getClass().getSimpleName() + " shows:\n" + screen);
            }
            if (front.get().isFinishing()) {
                System.out.println("[host] " + front.get().getClass().getSimpleName() + " finished");
                break;
            }
            if (now >= seconds) {
                System.out.println("[host] " + seconds + "s passed");
                break;
            }
        }
        stub.stop();
    }

    private static void printInstaller(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            System.out.println("[host] installer intent: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
    }

    /** A tap, or a swipe of 400 px down or to the right, on the view, as a finger sends it. */
    public static void touch(View view, String kind) {
        // Unlike a finger on a device, the points are fixed pixels from the view's top-left
        // corner, not scaled to its size, and the events are marked 10 ms apart but dispatched at
        // once.
        float[][] path = kind.equals("VSWIPE") ? new float[][]{{100, 100}, {100, 300}, {100, 500}}
                : kind.equals("HSWIPE") ? new float[][]{{100, 100}, {300, 100}, {500, 100}}
                : new float[][]{{100, 100}};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= path.length; i++) {
            float[] at = path[Math.min(i, path.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, at[0], at[1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The visible texts with their colours, row backgrounds and the latest toast. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        if (ShadowToast.getLatestToast() != null) {
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            out.append("  ").append(text.getText().toString().replace("\n", " / "))
                    .append("  [").append(String.format("#%08X", text.getCurrentTextColor()));
            for (View row = view; row != null && row != view.getRootView(); row = (View) row.getParent()) {
                if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getAlpha() > 0) {
                    out.append(" on ").append(String.format("#%08X", ((ColorDrawable) row.getBackground()).getColor()));
                    break;
                }
            }
            out.append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
