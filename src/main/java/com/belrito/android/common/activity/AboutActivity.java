/*
 * Shows the about layout, and on tablets first turns the activity window into a dimmed floating
 * panel sized to 80% of the display before the content view is set.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This activity shows about information. 
 */ 
public class AboutActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ClientCommonApplication.initActivity(this);
        
        // Phones keep the default full-size window; only tablets get the resized, dimmed one.
        if (ClientCommonApplication.getInstance().isTablet()) {
            final Window w = getWindow();
            final WindowManager wm = getWindowManager();        
            
            // make a dim effect    
            w.setFlags(2, 2);
                        
            WindowManager.LayoutParams lp = w.getAttributes();
            // Full alpha keeps the panel itself opaque, while the 0.5 dim amount darkens whatever
            // lies behind it by half.
            lp.alpha = 1f;
            lp.dimAmount = 0.5f; 

            w.setAttributes(lp);

            Point size = new Point();
            final Display d = wm.getDefaultDisplay();
            d.getSize(size);
            
            /* shrink the window to 80% of the screen size */
            size.x *= 0.8f;
            // Multiplying an int by a float truncates the result, so a 1366 by 768 display gives
            // 1092 by 614.
            size.y *= 0.8f;

            w.setLayout(size.x, size.y);
        }
        
        setContentView(R.layout.about);        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The home (up) item goes back, and every item, home included, still reaches the
        // superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
            default: 
                break;
        }
                
        return super.onOptionsItemSelected(item);
    }
}
