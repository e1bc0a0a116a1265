package com.vallenex.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Start"): the back-office stand-in on loopback and the app under
 * Robolectric, from the launcher, on a phone screen (Start#phone) or a tablet screen
 * (Start#tablet). With -Daccount and -Dpassword it logs in as that account (the classic form on a
 * phone, the account chooser on a tablet). It prints the visible texts of the screen it reaches
 * and writes a PNG of it to target/start-&lt;screen&gt;.png. Its name matches none of the test
 * suite's patterns, so it runs only when asked for: mvn -q -B test -Dtest='Start#tablet'.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void phone() throws Exception {
        start("phone", false);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tablet() throws Exception {
        start("tablet", true);
    }

    private static void start(String screenName, boolean tablet) throws Exception {
        String account = System.getProperty("account", "");
        String password = System.getProperty("password", "");
        Activity screen = account.isEmpty() ? launch()
                : tablet ? chooserLoginToMain(account, password) : loginToMain(account, password);
        idle(2000);

        System.out.println("Screen: " + screen.getClass().getName());
        View window = screen.getWindow().getDecorView();
        printTexts(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + screenName + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The texts the user sees: shown text views with text, and the hints of empty fields. */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + (view instanceof EditText ? "[" + shown + "]" : shown));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
