/*
 * Serves a 3000 × 4500 grayscale PNG and a one-item listing from a local Loopback server, points a
 * freshly launched activity at that site, then waits for the home card's poster and checks the
 * decoded bitmap's size. tearDown closes the engines and the server after the test.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Posters served on 127.0.0.1 are decoded into the home's cards within the loader's pixel budget. */
@RunWith(RobolectricTestRunner.class)
public class PosterTest {
    private Loopback site;

    @After
    public void tearDown() {
        SourceController.closeEngines();
        // Null if the test failed before the server was built.
        if (site != null) site.close();
    }

    @Test
    public void aHugePosterIsDecodedWithinThePixelBudget() throws Exception {
        // 3000 × 4500 = 13.5 million pixels; a phone card's decode may hold at most 819,200.
        BufferedImage image = new BufferedImage(3000, 4500, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The /api lambda reads site.base only when requested, after site is assigned, so the
        // listing can point back at this server's poster.
        site = new Loopback().route("/poster.png", query -> png.toByteArray()).route("/api", query ->
                "{\"class\":[],\"list\":[{\"vod_id\":\"1\",\"vod_name\":\"巨幅海报\",\"vod_pic\":\"" + site.base + "/poster.png\"}]}");
        MainActivity activity = Start.launch(false);
        activity.saveConfig(Cms.parseConfig("{\"sites\":[{\"key\":\"p\",\"name\":\"海报站\",\"type\":1,\"api\":\""
                + site.base + "/api\"}]}", ""), "");
        View window = activity.getWindow().getDecorView();
        Loopback.waitFor("the home card", () -> window.findViewWithTag("primary") != null);
        // The poster is the first child of the first child of the card tagged "primary".
        ImageView poster = (ImageView) ((ViewGroup) ((ViewGroup) window.findViewWithTag("primary")).getChildAt(0)).getChildAt(0);
        Loopback.waitFor("the poster", () -> poster.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) poster.getDrawable()).getBitmap();
        // Sampling by 4 would leave 750 × 1125 = 843,750 pixels, over budget, so a power-of-two
        // sampler needs at least 8.
        assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getWidth() * (long) bitmap.getHeight() <= 819_200);
        // Sampled by a power of two: the shape is kept.
        assertTrue(bitmap.getWidth() * 3 / 2 - bitmap.getHeight() <= 1);
    }
}
