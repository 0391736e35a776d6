package platform.android;

import android.app.Activity;
import android.os.Bundle;

public class J98 extends Activity
{
    private EmulatorView layout;     
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Building the view loads the configuration, creates the machine and starts the emulation
        // thread.
        super.onCreate(savedInstanceState);
        layout=new EmulatorView(getApplication());
        setContentView(layout);
        System.out.println("onCreate " + savedInstanceState);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	System.out.println("onDestroy");
    }
}
