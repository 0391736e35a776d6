/*
 * Hosts the emulated machine in an Android surface view. The constructor loads settings, builds
 * the machine with this view as its word source, and starts a thread that runs the machine in time
 * slices and copies the 640x400 pixel array to the surface, centered. Touches in the side margins
 * press mouse buttons, drags move the mouse, and a tap in the bottom band toggles the soft
 * keyboard; hardware keys are translated to keyboard codes. surfaceReady, set by the surface
 * callbacks, gates drawing on the emulation thread.
 */
package platform.android;

import app.bios.Machine;
import app.bios.spi.WordSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public final class EmulatorView extends SurfaceView implements WordSource, SurfaceHolder.Callback, Runnable{
	/**
	 * Written by the surface callbacks and read by the emulation thread, hence volatile.
	 */
	private volatile boolean surfaceReady=false;
	/**
	 * lastX and lastY hold the previous touch point; scrollX and scrollY add up the drag distance
	 * that sets the mouse position.
	 */
	private int lastX=0, lastY=0, scrollX=0, scrollY=0;
	/**
	 * The machine fills this through getWords, and run() copies it into a bitmap of the same
	 * 640x400 size with stride 640.
	 */
	private int[] pixels=new int[640*400];
	private Machine emulator;
	private Thread emulationThread;
	private boolean keyinput_show;
	private Properties conf = new Properties();
	private NoOpInputHandler inputHandler;
	/**
	 * Each pass of run() emulates frameskip times 16000 microseconds before drawing one frame.
	 */
	private int frameskip;
	/**
	 * xcenter and ycenter are the margins that center the image on the display and also bound the
	 * touch zones.
	 */
	private int wwidth, wheight, xcenter, ycenter;
	
	public EmulatorView(Context context)
		{
			super(context);
			// A missing settings file is created empty and leaves conf empty; any other read error
			// returns with no machine built.
			try {
				 FileInputStream fileInputStream=new FileInputStream("/sdcard/J98/J98.conf");
				conf.load(fileInputStream);
				fileInputStream.close();
				
			} catch (FileNotFoundException e) {
				File confFile = new File("/sdcard/J98/J98.conf");
				try {
					confFile.createNewFile();
				} catch (IOException ie) {
					System.err.println(ie);
					return;
				}
				
				
				
			} catch (IOException e) {
				System.err.println(e);
				return;
			}
			
			
			// A settings file just made, or still empty, builds no machine.
			if (conf.isEmpty()) return;
			// A missing or non-numeric entry here, or for frameskip below, throws
			// NumberFormatException out of the constructor.
			Integer.parseInt(conf.getProperty("audodelaymillis")); 
			
			inputHandler=new NoOpInputHandler();
			emulator=new Machine(this, inputHandler, conf);

			frameskip=Integer.parseInt(conf.getProperty("frameskip")); 
			
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			wwidth = display.getWidth();
			wheight = display.getHeight(); 
			// Example: a 1280x720 display gives margins 320 and 160; a display smaller than
			// 640x400 gives negative margins.
			xcenter = (wwidth - 640)/2; ycenter = (wheight - 400)/2;
			
			setLayoutParams(new LinearLayout.LayoutParams(wwidth, wheight));
		    SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setFixedSize(wwidth, wheight);
			
			setFocusable(true);
			emulationThread = new Thread(this);
			emulationThread.start();
		}
	
	@Override
	public final int[] getWords() {
			return pixels;
		}
	   
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		if (emulator == null) return true;
		// Scales view coordinates to display coordinates in floating point; the factor is 1 when
		// the view fills the display, as its layout params ask.
		int x = (int)(event.getX() * wwidth/getWidth());
		int y = (int)(event.getY() * wheight/getHeight());
			
		System.out.println("Mouse X=" + x + " Y=" + y);
			
		
		
		switch ( event.getAction() ) {
        
        case MotionEvent.ACTION_DOWN:
        	lastX = x; lastY = y;
        	// With a 720-pixel display and ycenter 160, touches with y above 560 fall in the band
        	// under the image; the view gives up focus while the soft keyboard shows.
        	if (y > wheight - ycenter) {   			
        		if ( keyinput_show) {
        			setFocusable(true);
        			InputMethodManager mgr =  (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		    mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
        		    keyinput_show = false;
        		} else {
	    			 setFocusable(false);
	    			 InputMethodManager mgr =  (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    			 mgr.showSoftInput(this,InputMethodManager.SHOW_FORCED); 
	    			 keyinput_show = true;
    			}
    			
        		System.out.println("keyinput_show=" + keyinput_show);
        	} else { 
	        	// The left margin presses button 1 and the right margin button 3; a touch over the
	        	// image presses neither.
	        	if ( x < xcenter) {
	        		emulator.mouse.pressButton(1);
	        	} 
	        	if (x > wwidth - xcenter) {
	        		emulator.mouse.pressButton(3);
	        	}
        	}
            break;
        case MotionEvent.ACTION_UP:
        	// The button released depends on where the finger lifts, which may differ from where
        	// it went down.
        	if (x < xcenter) {
        		emulator.mouse.releaseButton(1);
        	}
        	if (x > wwidth - xcenter) {
        		emulator.mouse.releaseButton(3);
        	}        	
        	break;
        case MotionEvent.ACTION_MOVE:
            int dx = x - lastX; 
            int dy = y - lastY;
            // The position is the summed drag shifted right by two: a 40-pixel drag to the right
            // moves the mouse 10.
            scrollX += dx; scrollY += dy;

            emulator.mouse.setPosition(scrollX >> 2, scrollY >> 2);

            lastX = x; lastY = y;
            
        	break;  
		}
		
		return true;
	}
	
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return passKey(event, true);
	}

	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return passKey(event, false);
	}

	/**
	 * The keyboard takes java.awt key codes: letters as their upper-case ASCII, digits, space,
	 * enter and most unshifted punctuation as their ASCII; shift, control, back space and escape
	 * by their key. Other keys go back to the view.
	 */
	private boolean passKey(final KeyEvent event, final boolean down) {
		// Returning false lets the activity handle the key when no machine was built.
		if (emulator == null) return false;
		int code;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: code = 16; break;
		case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT: code = 17; break;
		case KeyEvent.KEYCODE_DEL: code = 8; break;
		case KeyEvent.KEYCODE_ESCAPE: code = 27; break;
		// getUnicodeChar(0) ignores meta state, so 'a' and 'A' both give 65; keys with no
		// character give 0 and are rejected below.
		default: code = Character.toUpperCase(event.getUnicodeChar(0));
		}
		// The apostrophe and back quote share their ASCII with the right-arrow and keypad-0 codes.
		if (code <= 0 || code > 127 || code == '\'' || code == '`') {
			return false;
		}
		emulator.keyboard.putKey(code, down);
		return true;
	}

	@Override
	public final void run() {

		Bitmap backbuffer = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		// The loop, and with it the thread, ends when runForMicros returns false.
		while( this.emulator.runForMicros(frameskip*16000)) {
			if(this.surfaceReady) {
				Canvas canvas = getHolder().lockCanvas();
				// The surface may go between the flag and the lock.
				if (canvas == null) continue;
				canvas.save();
					
				// A stride of 640 means rows are packed with no padding.
				backbuffer.setPixels(pixels, 0, 640, 0, 0, 640, 400);					
				canvas.drawBitmap(backbuffer, xcenter, ycenter, null);
							
				canvas.restore();
				getHolder().unlockCanvasAndPost(canvas);
			}
			}
	}
		
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,int height)
		{
		}
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
			// Lets run() start drawing.
			surfaceReady = true;
		}
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
			// Stops run() from locking the surface; the machine keeps running.
			surfaceReady=false;
		}
	
	
}
