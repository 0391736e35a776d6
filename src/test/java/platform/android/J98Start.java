package platform.android;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (the README's start command; not one of the tests): runs J98 on what /sdcard/J98
 * holds for a few seconds and writes the frame that the view holds to target/j98.png, since
 * Robolectric draws no SurfaceView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
public class J98Start {
    @Test public void run() throws Exception {
        EmulatorView view = J98Test.start(false);
        Thread.sleep(Long.getLong("j98.millis", 3000));
        // The emulation thread redraws the frame as it is read: copy until two copies agree.
        int[] frame = view.getWords().clone(), last;
        do {
            last = frame;
            Thread.sleep(20);
            frame = view.getWords().clone();
        } while (!Arrays.equals(frame, last));
        BufferedImage image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 640, 400, frame, 0, 640);
        ImageIO.write(image, "png", new File("target/j98.png"));
    }
}
