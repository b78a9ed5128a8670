/*
 * Collects a four-part password from four text fields when the send button is pressed. It stores
 * the joined value in the private "Save_settings" preferences under "password_save". It then
 * broadcasts that value, prefixed with "$", to receivers in this app's own package and closes the
 * screen.
 */
package com.gardeno.jojo.i30;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Activity that saves the password and sends it to the car.
 */
public class PasswordSettingActivity extends Activity {
    private static final String TAG = "Auto connect";
    private static final boolean D = true;
    
    private EditText password1_1, password1_2, password1_3, password1_4;  
    private String cpassword1_1, cpassword1_2, cpassword1_3, cpassword1_4;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ bluetoothsetting activate on CREATE +++");

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.passwordsetting_menu);
        
        password1_1 = (EditText) findViewById(R.id.txtPassword1_1);
        password1_2 = (EditText) findViewById(R.id.txtPassword1_2);
        password1_3 = (EditText) findViewById(R.id.txtPassword1_3);
        password1_4 = (EditText) findViewById(R.id.txtPassword1_4);
         

        // These defaults are overwritten by the field text on every click, so they matter only
        // before the first click.
        cpassword1_1 = "0";
        cpassword1_2 = "0";
        cpassword1_3 = "0";
        cpassword1_4 = "0";
    
      //save password
        final Button password_send_button = (Button) findViewById(R.id.pass_send_button);
		password_send_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				cpassword1_1 = password1_1.getText().toString();
				cpassword1_2 = password1_2.getText().toString();
				cpassword1_3 = password1_3.getText().toString();
				cpassword1_4 = password1_4.getText().toString();
				
				// An empty field becomes "0", so every part adds at least one character; no length
				// or digit check is made here, so for example fields "1", "", "3", "4" join to
				// "1034".
				if (cpassword1_1.equals("")) { 
			        cpassword1_1 = "0";
			    }
				if (cpassword1_2.equals("")) { 
			        cpassword1_2 = "0";
			    }
				if (cpassword1_3.equals("")) { 
			        cpassword1_3 = "0";
			    }
				if (cpassword1_4.equals("")) { 
			        cpassword1_4 = "0";
			    }
				 
				String Password_save = cpassword1_1;  
		        Password_save += cpassword1_2;  
		        Password_save += cpassword1_3;  
		        Password_save += cpassword1_4; 
				
				//save settings
				SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);			
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("password_save", Password_save);
				editor.commit();  
				Log.e(TAG, "+++ save password");
				
				// Builds the same joined string as the saved value, so the broadcast carries
				// exactly what was stored, for example "$1034".
				String startmessage = cpassword1_1;  
		        startmessage += cpassword1_2;  
		        startmessage += cpassword1_3;  
		        startmessage += cpassword1_4;  
				
				Intent intent4 = new Intent("android.intent.action.broadcast");
				// Setting the package limits delivery to receivers inside this app rather than any
				// app listening for the action.
				intent4.setPackage(getPackageName());
				intent4.putExtra("broadcast", "$"+startmessage);
				// Sent only after commit() has returned, so a receiver that reads "password_save"
				// in response already finds the new value.
				sendBroadcast(intent4); 
				Log.e(TAG, "+++ sends password to car");
				
				finish();
			}
		});
       
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    
  }
