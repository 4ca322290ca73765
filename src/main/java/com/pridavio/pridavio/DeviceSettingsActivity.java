/*
 * Lets the user rename or unpair one device and reports the choice to the calling activity through
 * the result. The current name comes in under EXTRA_DEVICE_NAME and fills the text field. Unpair
 * returns RESULT_FIRST_USER. Save returns RESULT_OK with the new name under the same key only when
 * the text differs from the received name; otherwise the activity closes with the default
 * cancelled result.
 */
package com.pridavio.pridavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Set name for selected device, unpair
 */
public class DeviceSettingsActivity extends Activity { 

	// Extras Intent type Strings
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_UNPAIR_ACTION = "unpair";
	private static final String TAG = "DeviceSettingsActivity";
	private static final boolean D = BuildConfig.DEBUG;
	private EditText myIQRNameEdit;
	private Button mySaveButton;
	private Button myUnpairButton;	
	private String myOriginalIQRName; 
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_settings);

		// Default result, kept when the screen is closed with Back or when Save finds no change.
		this.setResult(Activity.RESULT_CANCELED);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			myOriginalIQRName = extras.getString(EXTRA_DEVICE_NAME);
			
		}
		
		// Set result if button is clicked.
		myUnpairButton = (Button) findViewById(R.id.unpairButton);
		myUnpairButton.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
		});
		
		mySaveButton= (Button) findViewById(R.id.saveButton);
		mySaveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String myIQRName = myIQRNameEdit.getText().toString();
				if (myIQRName.compareTo(myOriginalIQRName) != 0){
					Bundle extras = new Bundle();
					extras.putString(EXTRA_DEVICE_NAME, myIQRName);
					
					

					Intent resultIntent = new Intent();
					resultIntent.putExtras(extras);
					setResult(RESULT_OK, resultIntent);
					finish();
				} else
					finish();
			}
		});
		
		// Looked up after the listeners are set, which works because they only read this field
		// when clicked, after onCreate has finished.
		myIQRNameEdit = (EditText) findViewById(R.id.devicenameEditText);

		myIQRNameEdit.setText(myOriginalIQRName);
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	}
