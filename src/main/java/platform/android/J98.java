package platform.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class J98 extends Activity
{
    private EmulatorView view;     
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Building the view loads the configuration, creates the machine and starts the emulation
        // thread.
        super.onCreate(savedInstanceState);
        view=new EmulatorView(getApplication());
        setContentView(view);
        System.out.println("onCreate " + savedInstanceState);
    }
    
    /** Keys the view doesn't take, as while the soft keyboard shows and the view can't hold focus. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return view.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return view.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	System.out.println("onDestroy");
    }
}
