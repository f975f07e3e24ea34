/*
 * Covers MainActivity's navigation and start-up: the four tabs and their fragments, what back does
 * on a tab page and on a child page, and the hourly data task when nothing has been loaded. Each
 * test launches through the AppHost rule. The last test gets BHDataManager's private
 * createSyncDataTask through reflection and runs the returned Runnable on the test thread.
 */
package com.zaltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.zaltator.AppHost;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.app.ui.fragments.AboutFragment;
import com.zaltator.app.ui.fragments.AlarmsFragment;
import com.zaltator.app.ui.fragments.ProfileFragment;
import com.zaltator.app.ui.fragments.SettingsFragment;
import com.zaltator.app.ui.fragments.SportsFragment;
import com.zaltator.protocol.core.BHDataManager;
import com.oblarel.ominihr.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void launcherOpensTheFourTabs() throws Exception {
        MainActivity main = host.launch();
        TabHost tabs = main.findViewById(R.id.dw_tabhost);
        // Tab tags and page classes are kept in matching order; each opened tab must become
        // current and show its fragment.
        String[] names = {"Activity", "Alarm", "Settings", "Me"};
        Class<?>[] pages = {SportsFragment.class, AlarmsFragment.class, SettingsFragment.class, ProfileFragment.class};
        for (int i = 0; i < 4; i++) {
            Fragment shown = host.openTab(names[i]);
            assertEquals(names[i], tabs.getCurrentTabTag());
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void backOnAChildPageReturnsToItsTab() throws Exception {
        MainActivity main = host.launch();
        UIFakeTableView settings = host.openTab("Settings").getView().findViewById(R.id.fragment_settings_faketableview);
        settings.getCellView(3, 2).performClick();   // About
        AppHost.idle(50);
        assertEquals(AboutFragment.class, host.shown().getClass());
        // While a child page is shown, the tab bar is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.dw_tabhost).getVisibility());

        // Back is delivered as a key-up straight to onKeyUp, the handler this activity uses for
        // back.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(50);
        assertEquals(SettingsFragment.class, host.shown().getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dw_tabhost).getVisibility());
        // Back on a child page only returns to its tab; the activity keeps running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnATabPageAsksBeforeExiting() throws Exception {
        MainActivity main = host.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back only shows the exit prompt; a second back sent right after finishes the
        // activity.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.main_exit_promt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theHourlyReadWithNothingLoadedLeavesTheAppRunning() throws Exception {
        host.launch();   // no band recorded: nothing of today is loaded
        // The task factory is private, so reflection is used to get the same Runnable the timer
        // runs.
        Method task = BHDataManager.class.getDeclaredMethod("createSyncDataTask");
        task.setAccessible(true);
        ((Runnable) task.invoke(BHDataManager.getInstance(host.app))).run();   // what the Timer thread runs each hour
        // With nothing loaded, the task leaves todayTotalInfo null and throws nothing, which the
        // test reaching this line shows.
        assertEquals(null, BHDataManager.getInstance(host.app).todayTotalInfo);
    }
}
