/*
 * Runs one full pass of the app under Robolectric. A BackendServer is started and its URL saved
 * under HttpLink.SERVER_URL_KEY, a StandInDevice is bound with token t0, and BtSetActivity is
 * built from the package's launch intent. Turning on the voltage switch and waiting for the token
 * to change come before the decor view is drawn into a bitmap and written as PNG. The server is
 * stopped in finally whatever fails.
 */
package com.jaltato.zhlexing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.zhlexing.activitys.BtSetActivity;
import com.jaltato.zhlexing.http.HttpLink;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Starts the app as Android would, under Robolectric: PhoneApplication from the manifest, then the
 * launcher activity, linked to the stand-in controller and the stand-in backend; saves the screen
 * as target/bt-set-screen.png. Not a test: run it with the README's start command.
 */
@Config(qualifiers = "w360dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The same token, t0, goes to bindTo; the await below ends only when the session holds a
        // different one.
        BackendServer server = new BackendServer("t0");
        try {
            app.getSpHelper().putString(HttpLink.SERVER_URL_KEY, server.url());
            new StandInDevice(StandInDevice.sampleConfig()).bindTo(app, "t0");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Reusing the launch intent means the component printed below is the manifest's
            // launcher. show_mode 1 is the mode under which BtSetActivityTest sees every row.
            BtSetActivity screen = Robolectric.buildActivity(BtSetActivity.class, launch.putExtra("show_mode", 1))
                    .setup().get();
            ((Switch) screen.findViewById(R.id.voltage_ele_switch)).setChecked(true);
            // Waits until the session token differs from t0, so drawing happens only after that
            // exchange with the server has finished.
            StandInDevice.await(() -> !"t0".equals(app.deviceSession.token));

            View root = screen.getWindow().getDecorView();
            // The decor view was laid out by setup, so its size follows the w360dp-h1000dp
            // qualifiers of @Config.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/bt-set-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // One line reports the launched class, the link state and four field texts, so a run
            // can be checked without opening the image.
            System.out.println("Started " + launch.getComponent().getClassName() + ", linked: "
                    + app.getBleTools().isConnected() + ", battery "
                    + ((TextView) screen.findViewById(R.id.txt_power_beterry)).getText() + ", full "
                    + ((TextView) screen.findViewById(R.id.edi_voltage_ele_full)).getText() + " V, under "
                    + ((TextView) screen.findViewById(R.id.edi_voltage_ele_under)).getText() + " V, mileage "
                    + ((TextView) screen.findViewById(R.id.txt_mili)).getText() + "; screen saved to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
