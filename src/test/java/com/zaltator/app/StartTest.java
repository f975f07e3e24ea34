package com.zaltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.zaltator.AppHost;
import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.fragments.AboutFragment;
import com.zaltator.app.ui.fragments.AlarmsFragment;
import com.zaltator.app.ui.fragments.ProfileFragment;
import com.zaltator.app.ui.fragments.SettingsFragment;
import com.zaltator.app.ui.fragments.SportsFragment;
import com.oblarel.ominihr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void phone() throws Exception {
        host = new AppHost();
    }

    @After
    public void leave() {
        host.stop();
    }

    @Test
    public void launcherOpensTheFourTabs() throws Exception {
        MainActivity main = host.launch();
        TabHost tabs = main.findViewById(R.id.dw_tabhost);
        String[] names = {"Activity", "Alarm", "Settings", "Me"};
        Class<?>[] pages = {SportsFragment.class, AlarmsFragment.class, SettingsFragment.class, ProfileFragment.class};
        for (int i = 0; i < 4; i++) {
            tabs.setCurrentTabByTag(names[i]);
            AppHost.idle(50);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_content);
            assertEquals(names[i], tabs.getCurrentTabTag());
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void backOnAChildPageReturnsToItsTab() throws Exception {
        MainActivity main = host.launch();
        TabHost tabs = main.findViewById(R.id.dw_tabhost);
        tabs.setCurrentTabByTag("Settings");
        AppHost.idle(50);
        row(main.findViewById(R.id.fragment_settings_faketableview), 3, 2).performClick();   // About
        AppHost.idle(50);
        assertEquals(AboutFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_content).getClass());
        assertEquals(View.GONE, tabs.getVisibility());

        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(50);
        assertEquals(SettingsFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_content).getClass());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(main.isFinishing());
    }

    /** The row of a UIFakeTableView at that index path. */
    static View row(View table, int section, int row) {
        if (table.getTag() instanceof NSIndexPath
                && ((NSIndexPath) table.getTag()).section == section && ((NSIndexPath) table.getTag()).row == row) return table;
        if (table instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) table).getChildCount(); i++) {
                View found = row(((ViewGroup) table).getChildAt(i), section, row);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backOnATabPageAsksBeforeExiting() throws Exception {
        MainActivity main = host.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.main_exit_promt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
