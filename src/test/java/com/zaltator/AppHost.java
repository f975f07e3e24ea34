package com.zaltator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.oblarel.ominihr.R;
import com.zaltator.app.MainActivity;
import com.zaltator.app.SplashActivity;
import com.zaltator.band.Wristband;
import com.zaltator.protocol.core.BHAlarmTaskManager;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.BHUartService;
import com.zaltator.protocol.coretest.TestingUartBindingManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The phone as Robolectric hosts the app for a test (a rule: {@code @Rule public final AppHost
 * host = new AppHost();}): a fresh process with today's clock, Bluetooth on with the stand-in band
 * advertising, and the system's binding of the app's UART service.
 */
public class AppHost extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public Wristband band;
    public BHUartService service;
    private ActivityController<MainActivity> main;

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** The phone starts the app's process. */
    public void start() throws Exception {
        // A fresh process: the app's singletons start empty, and the phone's clock shows today.
        for (Class<?> c : new Class<?>[]{BHUartBinder.class, BHDataManager.class, BHSQLiteOpenHelper.class, BHAlarmTaskManager.class,
                LocalBroadcastManager.class, TestingUartBindingManager.class}) {
            for (Field f : c.getDeclaredFields()) if (f.getType() == c) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        band = Wristband.switchOn(app);
        service = Robolectric.setupService(BHUartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BHUartService.class), service.onBind(null));
        main = null;
    }

    /** The user taps the launcher icon: SplashActivity opens MainActivity. */
    public MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return main.get();
    }

    /** The launch after a run that bound the band: it is recorded, so the app reconnects to it. */
    public MainActivity launchBound() {
        BHUartBinder.getInstance().getBondDeviceManager().recordDevice(app, band.address, band.name);
        return launch();
    }

    /** The page MainActivity shows: a tab's, or a child page over it. */
    public Fragment shown() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.layout_fragment_content);
    }

    /** The user selects a tab ("Activity", "Alarm", "Settings", "Me"); returns its page. */
    public Fragment openTab(String tab) throws InterruptedException {
        ((TabHost) main.get().findViewById(R.id.dw_tabhost)).setCurrentTabByTag(tab);
        idle(100);
        return shown();
    }

    /** The user leaves the app; then the system ends the service. */
    public void stop() {
        if (main != null) main.pause().stop().destroy();
        main = null;
        service.onDestroy();
    }

    /** Runs the main looper, whose clock keeps pace with the app's threads, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            idle(10);
        }
    }

    /** Lets the given milliseconds pass on the main looper and on the app's threads. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
