/*
 * Robolectric tests that start the J98 activity, optionally after copying the settings, firmware
 * and font into /sdcard/J98, and then drive its EmulatorView. Each test calls start first, which
 * also sets the shared activity field. Text checks compare the view's 640-pixel-wide frame, cell
 * by cell, against glyphs read from stubs/font, and awaitText polls because the emulation thread
 * keeps redrawing. Input goes in through dispatchKeyEvent and dispatchTouchEvent, and two tests
 * read the view's private emulator and emulationThread fields by reflection.
 */
package platform.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import app.bios.Machine;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J98 as Android starts it, with the shipped J98.conf, firmware and stand-ins in /sdcard/J98. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
public class J98Test {
    static final String LINE = "J98 stand-in BIOS: no bootable disk.";
    /**
     * Set by each start call so a test can send keys through the activity rather than the view.
     */
    static J98 activity;

    /** Puts the files in place as the README's start command does, then starts the activity. */
    static EmulatorView start(boolean copy) throws Exception {
        if (copy) {
            File dir = new File("/sdcard/J98");
            dir.mkdirs();
            for (String f : new String[] {"src/main/resources/j98/J98.conf", "src/main/resources/j98/itf",
                    "src/main/resources/j98/patch", "stubs/bios", "stubs/font"}) {
                File from = new File(f);
                // Each file keeps its own name inside the folder, and REPLACE_EXISTING lets a
                // later test overwrite what an earlier one left.
                Files.copy(from.toPath(), new File(dir, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // setup() takes the activity through create, start and resume, so the view is attached and
        // laid out before it is returned.
        activity = Robolectric.buildActivity(J98.class).setup().get();
        // The view is found as the first child of the content frame, so the activity must set it
        // as its content view.
        return (EmulatorView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** True when the 8x16 cell at row, column shows the font's glyph for c. */
    static boolean shows(int[] pixels, int row, int column, char c, byte[] font) {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 8; x++) {
                // Cells are 8 by 16 in a 640-pixel-wide frame, so row 2, column 1, pixel (0,0) is
                // index 32*640+8 = 20488; only the low 24 colour bits count, so alpha is ignored.
                boolean lit = (pixels[(row * 16 + y) * 640 + column * 8 + x] & 0xffffff) != 0;
                // Glyph rows start at byte 2048, 16 bytes per character, with bit 7 the leftmost
                // pixel; for 'A' (65) the first row is byte 3088.
                if (lit != ((font[2048 + c * 16 + y] & (0x80 >> x)) != 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean shows(int[] pixels, int row, String text) throws Exception {
        byte[] font = Files.readAllBytes(new File("stubs/font").toPath());
        for (int i = 0; i < text.length(); i++) {
            // Characters fill consecutive columns from column 0, so the text must start at the
            // row's left edge.
            if (!shows(pixels, row, i, text.charAt(i), font)) {
                return false;
            }
        }
        return true;
    }

    /** Waits up to ten seconds for the emulation thread to draw the text (it redraws the frame as we read). */
    static void awaitText(EmulatorView view, int row, String text) throws Exception {
        // 200 tries with 50 ms sleeps give the ten seconds; a frame caught mid-redraw only fails
        // one try.
        for (int i = 0; i < 200; i++) {
            if (shows(view.getWords(), row, text)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("row " + row + " doesn't show " + text);
    }

    @Test public void theStartShowsTheStandInBiosLine() throws Exception {
        awaitText(start(true), 0, LINE);
    }

    @Test public void keysOnTheViewAreReadByTheGuestAndEchoed() throws Exception {
        EmulatorView view = start(true);
        awaitText(view, 0, LINE);
        // Shift goes down after H and is held across I, so the guest should echo a lower-case h
        // then a capital I.
        int[] keys = {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_I};
        for (int k : keys) {
            assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k)));
            if (k != KeyEvent.KEYCODE_SHIFT_LEFT) {
                assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k)));
            }
            // The pause lets the emulation thread take each key before the next arrives.
            Thread.sleep(100);
        }
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT)));
        awaitText(view, 2, "hI");
        // The D-pad up key is expected to be left unconsumed, so dispatch returns false.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
    }

    private static void touch(EmulatorView view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0; every touch must be consumed
        // by the view.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    @Test public void aTouchInTheBandBelowTheImageShowsAndHidesTheSoftKeyboard() throws Exception {
        EmulatorView view = start(true);
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The last pixel row lies in the band below the image; x 512 is mid-width in the 1024dp
        // configuration.
        int bottom = view.getHeight() - 1;
        touch(view, MotionEvent.ACTION_DOWN, 512, bottom);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        touch(view, MotionEvent.ACTION_UP, 512, bottom);
        // A second press in the band hides the keyboard again, so the band toggles it.
        touch(view, MotionEvent.ACTION_DOWN, 512, bottom);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // A press at y 300, inside the image, must not show the keyboard.
        touch(view, MotionEvent.ACTION_DOWN, 512, 300);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test public void keysTypedWhileTheSoftKeyboardShowsReachTheGuest() throws Exception {
        EmulatorView view = start(true);
        awaitText(view, 0, LINE);
        touch(view, MotionEvent.ACTION_DOWN, 512, view.getHeight() - 1);
        // The key goes through the activity rather than the view and must still be consumed and
        // reach the guest.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q)));
        awaitText(view, 2, "q");
    }

    @Test public void withoutSettingsTheViewBuildsNoMachineAndStillTakesTouchesAndKeys() throws Exception {
        File dir = new File("/sdcard/J98");
        dir.mkdirs();
        // The folder is emptied first because File.delete fails on a non-empty directory, which
        // the assertion would catch.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete());
        for (int i = 0; i < 3; i++) {           // no folder, then a settings file made empty, then read
            EmulatorView view = start(false);
            // With no machine built, a touch is still consumed while key A is not.
            touch(view, MotionEvent.ACTION_MOVE, 0, 300);
            assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
            dir.mkdirs();
        }
        // The settings file made in the second pass stays empty, so no pass had settings to build
        // a machine from.
        assertEquals(0, new File(dir, "J98.conf").length());
    }

    @Test public void theEmulationThreadLivesOnWhenTheSurfaceGivesNoCanvas() throws Exception {
        EmulatorView view = start(true);
        view.surfaceCreated(view.getHolder());  // Robolectric's holder locks no canvas, as a surface just gone
        Thread.sleep(300);
        Field f = EmulatorView.class.getDeclaredField("emulationThread");
        f.setAccessible(true);
        assertTrue(((Thread) f.get(view)).isAlive());
    }

    @Test public void touchesInTheMarginsPressTheButtonsAndADragMovesTheMouse() throws Exception {
        EmulatorView view = start(true);
        Field f = EmulatorView.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Machine machine = (Machine) f.get(view);
        int right = view.getWidth() - 1;

        touch(view, MotionEvent.ACTION_DOWN, 0, 300);
        // Bits 5 to 7 of port 0x7fd9 hold the buttons, high when up; a press in the left margin
        // clears bit 7, giving 0x60.
        assertEquals(0x60, machine.cpu.inByte(0x7fd9) & 0xe0);     // button 1 down, active low
        touch(view, MotionEvent.ACTION_UP, 0, 300);
        touch(view, MotionEvent.ACTION_DOWN, right, 300);
        // A press in the right margin clears bit 5, giving 0xc0.
        assertEquals(0xc0, machine.cpu.inByte(0x7fd9) & 0xe0);     // button 3 down
        touch(view, MotionEvent.ACTION_UP, right, 300);
        assertEquals(0xe0, machine.cpu.inByte(0x7fd9) & 0xe0);

        // Touches scale from the view to the display, whose height includes the bars above the view.
        int height = view.getResources().getDisplayMetrics().heightPixels;
        touch(view, MotionEvent.ACTION_DOWN, 500, 300);
        touch(view, MotionEvent.ACTION_MOVE, 540, 280);
        // Each y is scaled and truncated on its own, so the expected delta matches to the pixel;
        // the upward drag makes dy negative.
        int dy = (int) (280f * height / view.getHeight()) - (int) (300f * height / view.getHeight());
        int[] nibbles = new int[4];
        for (int i = 0; i < 4; i++) {
            // Bits 5 and 6 of the value written to 0x7fdd pick the nibble that 0x7fd9 returns:
            // 0x80, 0xa0, 0xc0 and 0xe0 for nibbles 0 to 3.
            machine.cpu.writePortByte(0x7fdd, (byte) (0x80 | i << 5));
            nibbles[i] = machine.cpu.inByte(0x7fd9) & 0x0f;
        }
        // Nibbles 0 and 1 form the x count: the 40-pixel drag right reads back as 10.
        assertEquals(10, nibbles[1] << 4 | nibbles[0]);
        // Nibbles 2 and 3 form the y count, cast to byte for its sign; dy >> 2 rounds toward minus
        // infinity, so a dy of -21 expects -6.
        assertEquals(dy >> 2, (byte) (nibbles[3] << 4 | nibbles[2]));
        // Requires the drag to come through as at least one count, so the check above cannot pass
        // on zero.
        assertNotEquals(0, dy >> 2);
    }
}
