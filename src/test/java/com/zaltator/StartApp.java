package com.zaltator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.ominihr.OminiMainActivity;
import com.oblarel.ominihr.R;
import com.zaltator.app.MainActivity;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.updateserver.UpdateServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app under Robolectric, its host here, from the launcher, with the
 * stand-in band advertising and the stand-in update server answering. Prints what each tab shows and saves a PNG of it under target/start/.
 * Not a test: run it by name (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final File OUT = new File("target/start");
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        // the stand-in update server on this machine answers the app's update check
        UpdateServer server = new UpdateServer(0, new File("stubs/updateserver/www"));
        System.setProperty("update.server", server.url);
        // the band was bound on an earlier run, so the start reconnects to it and syncs
        MainActivity main = host.launchBound();
        AppHost.waitFor(() -> BHDataManager.getInstance(host.app).todayTotalInfo != null);
        AppHost.idle(2000);
        Dialog update = ShadowDialog.getLatestDialog();
        if (update != null && update.isShowing()) {
            System.out.println("== update offer");
            print(update.getWindow().getDecorView());
            update.dismiss();
        }
        for (String tab : new String[]{"Activity", "Alarm", "Settings", "Me"}) {
            host.openTab(tab);
            AppHost.idle(200);
            show(tab, main);
        }
        server.stop();
    }

    @Test
    public void startWithBluetoothOff() throws Exception {
        shadowOf(((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        MainActivity main = host.launch();
        AppHost.idle(1500);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== Bluetooth off: dialog " + (warning != null && warning.isShowing() ? "shows" : "missing"));
        if (warning != null) print(warning.getWindow().getDecorView());
        show("bluetooth-off", main);
    }

    @Test
    public void ominiMainActivityOpens() throws Exception {
        show("omini-main", Robolectric.buildActivity(OminiMainActivity.class).setup().get());
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File png = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    /** The texts on screen, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
