/*
 * Shows four check boxes bound to boolean flags in the private "Save_settings" preferences,
 * loading each flag when the screen is created and writing all four back only when the save button
 * is pressed. The cancel button closes the screen without writing anything, so any changes made to
 * the boxes are dropped.
 */
package com.gardeno.jojo.i30;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public class ExtraSettingActivity extends Activity {
    private static final String TAG = "Auto connect";
    private static final boolean D = true;
    
    private CheckBox Checkautostart;
    private CheckBox CheckAutounlock;
    private CheckBox CheckAutolamp;
    private CheckBox CheckAutoconnection;
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ extrasetting activate on CREATE +++");
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.extrasetting_menu);

		// A flag that has never been saved reads as false, so each box starts unchecked on first
		// use.
		SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
		
		Checkautostart = (CheckBox) findViewById(R.id.check_autostart);
		Checkautostart.setChecked(settings.getBoolean("auto_start_enabled",
							false));
       
        
        CheckAutounlock = (CheckBox) findViewById(R.id.check_autounlock);
        CheckAutounlock.setChecked(settings.getBoolean("auto_unlock_enabled",
				false));
        
        // This box is stored under "auto_function1_enabled"; each key read here must match the one
        // written in the save handler below, or the box will not reflect what was saved.
        CheckAutolamp = (CheckBox) findViewById(R.id.check_autolamp);
        CheckAutolamp.setChecked(settings.getBoolean("auto_function1_enabled",
				false));
                
        CheckAutoconnection = (CheckBox) findViewById(R.id.check_autoconnection);
        CheckAutoconnection.setChecked(settings.getBoolean("auto_connection_enabled",
				false));
        
        //Save settings
        Button SettingSaveButton = (Button) findViewById(R.id.btn_extrasettingsave);
        Button CancelButton = (Button) findViewById(R.id.btn_extracancel);
        
        SettingSaveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//save setting status
				SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);			
				// All four flags are written on every save, whether or not they changed; commit()
				// writes synchronously before finish(), so a screen opened next reads the new
				// values.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("auto_start_enabled", Checkautostart.isChecked());
		        editor.putBoolean("auto_unlock_enabled", CheckAutounlock.isChecked());
		        editor.putBoolean("auto_function1_enabled", CheckAutolamp.isChecked());
		        editor.putBoolean("auto_connection_enabled", CheckAutoconnection.isChecked());
				editor.commit();
				
				finish();
			}
		});
      
        // Leaves the preferences exactly as they were when the screen opened.
        CancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }

      
 }
