package com.dalbero.tvdshop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the replacement shop server and the app's MainActivity
 * under Robolectric, lets the splash and initialize run against the server, then prints the texts
 * of the screen it shows and writes a PNG of it (-Dstart.png, default target/start.png). A stored
 * token can be given with -Dstart.token (empty: a new guest).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ShopTestBase {

    @Test
    public void start() throws Exception {
        String token = System.getProperty("start.token", MEMBER_TOKEN);
        start(token, token.isEmpty() ? "AskGenderFragmentV2" : "HomeFragment");
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen() + " ==");
        System.out.println(visibleTexts(current().getView()));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
