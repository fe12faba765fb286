package cn.lantebex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.widget.TextView;

import app.channel.ChannelService;
import app.channel.DownloadHelper;

import host.ArchiveShadow;
import host.ServiceStub;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app against the service stand-in, with the main looper kept in step with real time. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedTest {

    protected ServiceStub stub;
    /** Exit codes the app asked for; the guard keeps the test JVM alive. */
    protected final List<Integer> exits = new CopyOnWriteArrayList<>();

    @Before
    public void startStub() throws Exception {
        // Robolectric runs an animation's frames at once, moving its clock by each: end them at the first.
        ValueAnimator.setDurationScale(0);
        ChannelService.channels = null;
        ChannelService.uploadEnabled = true;
        ChannelService.upgradeConfirmed = false;
        DownloadHelper.toast = null;
        // FileProvider keeps the roots of the first test's files dir; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        stub = new ServiceStub(new File("stubs/data")).start();
        ArchiveShadow.installAppSignedLike(new File("stubs/data/tvapp.apk"));
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void stopStub() {
        System.setSecurityManager(null);
        stub.stop();
    }

    /**
     * Lets the main looper run for ms, its clock kept in step with real time, which the app's own
     * background waits (sleeps, the stall monitor's timer) and System.currentTimeMillis() follow.
     */
    protected static void run(long ms) throws InterruptedException {
        long last = System.nanoTime();
        for (long end = last + ms * 1_000_000; last < end; ) {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Runs the main looper until the condition holds; false after the given seconds. */
    protected static boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; run(10)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /** Every text the view is given from now on. */
    protected static List<String> history(TextView view) {
        List<String> texts = new CopyOnWriteArrayList<>();
        view.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
        return texts;
    }
}
