/*
 * Fills the device list preference on the settings screen with the names passed in the starting
 * intent. The names arrive as a string array under EXTRA_AVAILABLE_DEVICES. Only the first two
 * slots are read, and empty ones are skipped. A final "none" choice is always appended. Each
 * choice's value is its slot number as text, so "0" or "1" names a slot and "2" means none.
 */
package com.pridavio.pridavio;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class AppSettingsActivity extends PreferenceActivity {
	
	
    public static final String EXTRA_AVAILABLE_DEVICES = "EXTRA_AVAILABLE_DEVICES";
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	 	        
	        addPreferencesFromResource(R.xml.app_settings);
	        ListPreference lp = (ListPreference) findPreference ("ACGODEVICE");
	        String[] devices = null; 
	      
	        // Get the intent that started this activity and extract the device names
            Bundle extras = getIntent().getExtras();
            if (extras != null) 
                devices = extras.getStringArray(EXTRA_AVAILABLE_DEVICES);
	
            if (devices != null){
            // show paired devices
            
	            int i, j;
	            
	            // Counts the non-empty names in the first two slots, so the array must hold at
	            // least two non-null strings; for {"", "Pad"} j ends at 1, then becomes 2 with the
	            // none slot.
	            for (j = 0, i = 0; i < 2; i++){
	               if (!devices[i].isEmpty())
	            	   j++;   
	            }
	         	
	            // One extra slot for the "none" entry
	            j++;
	            CharSequence[] myCharSeqEntries = new CharSequence[j];
	            CharSequence[] myCharSeqValues = new CharSequence[j];
	            
	            j = 0;
	    		// Values keep the original slot number, so with slot 0 empty the single device
	    		// entry still carries "1".
	    		if (!devices[0].isEmpty()) {
	    			myCharSeqEntries[j] = devices[0];
	    			myCharSeqValues[j++] = "0";
	    		}
	    		if (!devices[1].isEmpty()) {
	    			myCharSeqEntries[j] = devices[1];
	    			myCharSeqValues[j++] = "1";
	    		}
		
	    		myCharSeqEntries[j] = this.getString(R.string.none);
	    		myCharSeqValues[j] = "2";
	    	
	    	
	    		lp.setEntries( myCharSeqEntries);
	    		lp.setEntryValues(myCharSeqValues);
            } else {		
            
            // Without a device array the list offers only "none" with value "2".
            CharSequence[] myCharSeqEntries = {this.getString(R.string.none)};
            CharSequence[] myCharSeqValues = {"2"};
            
    		lp.setEntries( myCharSeqEntries);
    		lp.setEntryValues(myCharSeqValues);
        	
            }
	

	}
}
