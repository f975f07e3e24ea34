/*
 * Exercises the factory-test classes over their own UART binding with AppHost's band. A
 * TestingUartService made by Robolectric is registered as the binder that binding to it returns,
 * then TestingUartBindingManager goes through the activity's create and start calls and connects.
 * A screen test is answered first, then DfuManagerTest opens DFU mode and scans, and the test
 * checks the exact order of everything reported.
 */
package com.zaltator.protocol.coretest;

import static com.zaltator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.zaltator.AppHost;
import com.zaltator.protocol.dfu.IDfuManagerDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The factory-test library (coretest) over its own UART binding, as a caller uses it, with the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class FactoryTestJobsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void screenTestIsAnsweredThenDfuModeOpensAndTheTargetIsFound() throws Exception {
        TestingUartService service = Robolectric.setupService(TestingUartService.class);
        // Robolectric hands this service's binder to any bind for that component, so the binding
        // talks to this instance.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, TestingUartService.class), service.onBind(null));
        TestingUartBindingManager binding = TestingUartBindingManager.getInstance();
        binding.onMainActivityCreated(host.app);
        binding.onMainActivityStart(host.app);
        AppHost.idle(10);   // the service is bound
        binding.connect(host.band.address);
        waitFor(binding::isConnected);

        List<String> seen = new CopyOnWriteArrayList<>();
        // A screen test answered with arg3 of 0 is recorded as "screen 0".
        binding.testScreen(message -> seen.add("screen " + message.arg3));
        waitFor(() -> !seen.isEmpty());
        // Open and scanner states go into the same list as the screen answer, so their order
        // against it is checked too.
        DfuManagerTest.create(new IDfuManagerDelegate() {
            @Override public void onOpenDfuStateChanged(int state) { seen.add("open " + state); }
            @Override public void onScannerStateChanged(int state) { seen.add("scanner " + state); }
        }).attemptOpenDfuMode();
        // Discovered is the last state expected, so waiting for it means the sequence is complete.
        waitFor(() -> seen.contains("scanner " + DfuManagerTest.DfuManagerScannerStateDiscovered));
        // Nothing else may be reported in between: opening, success, scanning, discovered, in that
        // order.
        assertEquals(Arrays.asList("screen 0", "open " + DfuManagerTest.DfuManagerOpenDfuStateOpenning,
                "open " + DfuManagerTest.DfuManagerOpenDfuStateSuccess, "scanner " + DfuManagerTest.DfuManagerScannerStateScanning,
                "scanner " + DfuManagerTest.DfuManagerScannerStateDiscovered), seen);
        // Ends the binding before destroying the service it was bound to.
        binding.onMainActivityDestroy(host.app);
        service.onDestroy();
    }
}
