/*
 * Runs the phone-side screen that pairs with up to two GO devices over a Bluetooth serial link,
 * activates them, renames them, and keeps the link alive with periodic pings. Button clicks,
 * settings screens and saved preferences choose a slot (myGOCurDevice) and an operation mode
 * (myGOMode), then connect through BluetoothSerialService. Replies from the service arrive on
 * myHandlerBT and go to handleGOData. That method drives a state machine (myGOState): a hello is
 * sent, the device answers with a challenge, the response is checked, and then the mode-specific
 * command follows. Slot data is persisted in SharedPreferences through readPrefs and writePrefs,
 * and updatePrefs mirrors it onto the two buttons.
 */
package com.pridavio.pridavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

/**
 * Single activity that owns the connection flow; all GO state fields are changed only from its UI
 * callbacks and its two Handlers.
 */
public class PridaVio extends Activity {
	public static final String LOG_TAG = "PridaVio";
	/**
	 * While false, every Bluetooth path runs; when true, both handlers ignore their messages and
	 * onCreate never creates the adapter or serial service.
	 */
	public static final boolean DEBUG = false;

	// Message types sent from the BluetoothSerialService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    /**
     * Its Bundle carries the peer's name and address under DEVICE_NAME and DEVICE_ADDRESS.
     */
    public static final int MESSAGE_DEVICE_INFO = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothSerialService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";
    
    // Intent request codes
    private static final int REQUEST_PAIR_DEVICE	= 1;
	private static final int REQUEST_ENABLE_BT 		= 2;
    /**
     * Result of DeviceSettingsActivity: RESULT_OK carries a possibly edited name,
     * RESULT_FIRST_USER asks to unpair.
     */
    private static final int REQUEST_HANDLE_SETTINGS= 3;
    
    // preferences GO settings keys
    private static final String KEY_GD_MAC1		= "GDMAC1";
    /**
     * Keys ending in 1 belong to slot 0 and keys ending in 2 to slot 1; every value, numbers
     * included, is stored as a string.
     */
    private static final String KEY_GD_DEVNAME1	= "GDDEVNAME1";
    private static final String KEY_GD_KEY1		= "GDKEY1";
    private static final String KEY_GD_MAC2		= "GDMAC2";
    private static final String KEY_GD_DEVNAME2	= "GDDEVNAME2";
    private static final String KEY_GD_KEY2		= "GDKEY2";
   
    /**
     * Holds "0" or "1" to autoconnect that slot, or "2" for no autoconnect.
     */
    private static final String KEY_GENERAL_AUTOCONNECT = "ACGODEVICE";
    /**
     * Number of ping timer ticks, 5 s apart, during which pings are still sent.
     */
    private static final String KEY_GENERAL_TIMEOUTCON  = "TIMEOUTCON";
    
    /**
     * Filled from MESSAGE_DEVICE_INFO; the address is compared with a slot's MAC to decide whether
     * the open link is already the right device.
     */
    private String myConnectedDeviceName = null;
    private String myConnectedDeviceAddress = null;
	/**
	 * Static, so the instance is shared by every PridaVio instance; it is replaced in onCreate and
	 * stopped in onDestroy.
	 */
	private static BluetoothSerialService mySerialService = null;
	private BluetoothAdapter myBluetoothAdapter = null;
	private SharedPreferences myPrefs;
	/**
	 * True while the system enable-Bluetooth screen is open, so the onResume that comes back from
	 * it does not show the dialog again.
	 */
	private boolean myEnablingBT;
	/**
	 * Set by onCreate and onStop; onResume autoconnects only when it is true and then clears it,
	 * so autoconnect runs once per return to the foreground.
	 */
	private boolean myWasStopped;
	private static TextView myTitle;
	private static Button myGO1Button;
	private static Button myGO2Button;
	private static Button myAbortButton;
	
    /**
     * Selects what happens once the challenge is accepted: pair, activate, save the name, or just
     * start pinging.
     */
    private int myGOMode;

    private static final int GOMODE_NONE			= 0;
	private static final int GOMODE_ACTIVATE		= 1;
	private static final int GOMODE_PAIR			= 2;
	private static final int GOMODE_SAVESETTINGS	= 3;
	private static final int GOMODE_AUTOCONNECT		= 4;
			
    /**
     * Reply handleGOData expects next; GOSTATE_NONE means idle, and handleGOActivate and
     * handleGOSendPing act only in that state.
     */
    private int myGOState;
    /**
     * Counts ping timer ticks since the last stopGOPing; compared with myConnectionTimeout and
     * with 12.
     */
    private int myGOPingCounter;
	
    /**
     * Name chosen in DeviceSettingsActivity, kept until the device confirms SETNAME, possibly
     * across a reconnect.
     */
    private String myGONewName;
    
	/**
	 * Index 0 or 1 into myGODevices; it also picks which button enableConnectedButton re-enables.
	 */
	private int myGOCurDevice;
	private GODevice[] myGODevices;
	/**
	 * 0 or 1 names the slot to autoconnect; 2 turns autoconnect off.
	 */
	private int myAutoConnectGO;
	private int myConnectionTimeout;
	
	private static final int GOSTATE_NONE							= 0;
	private static final int GOSTATE_CONNECTING						= 1;
	private static final int GOSTATE_CONNECTED						= 2;
	private static final int GOSTATE_WAIT_CHAL						= 3;
	private static final int GOSTATE_WAIT_CHAL_RESP					= 4;
	private static final int GOSTATE_WAIT_ACT_RESP					= 5;
	private static final int GOSTATE_WAIT_SETNAME_RESP				= 6;
	private static final int GOSTATE_WAIT_GETNAME_RESP				= 7;
	private static final int GOSTATE_WAIT_SETDEVNAME_RESP			= 8;
	private static final int GOSTATE_WAIT_GETDEVNAME_RESP			= 9;
	private static final int GOSTATE_WAIT_PING_RESP					= 10;
	
	/**
	 * Command prefixes; sendToGO appends an optional payload and GOMSG_TERM to each one.
	 */
	private static final byte[] GOMSG_HELLO							= {0x48};
	private static final byte[] GOMSG_ACTIVATE						= {0x41};
	private static final byte[] GOMSG_PING							= {0x50};
	private static final byte[] GOMSG_CHGRESP						= {0x52};
	private static final byte[] GOMSG_SETNAME						= {0x53, 0x4E};
	private static final byte[] GOMSG_GETNAME						= {0x47, 0x4E};
	private static final byte[] GOMSG_SETDEVNAME					= {0x53, 0x44};
	private static final byte[] GOMSG_GETDEVNAME					= {0x47, 0x44};
	private static final byte[] GOMSG_TERM							= {0x0d};
	
	public static final int MISCTIMER_DO_PING = 1;
	public static final int MISCTIMER_DO_AUTOCON = 2;
	
	/**
	 * Created on the UI thread, so its messages run there alongside the Bluetooth handler and need
	 * no locking.
	 */
	private final Handler myHandlerMiscTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!DEBUG) {
	   			switch (msg.what) {
	   			case MISCTIMER_DO_PING:
	   				// With the default timeout 10, ticks arriving with the counter at 0 through 10
	   				// send a ping; later ticks only raise the counter.
	   				if (myGOPingCounter <= myConnectionTimeout) {
	   					handleGOSendPing();
	   				}
	   				myGOPingCounter++;
	   				break;
	   			case MISCTIMER_DO_AUTOCON:
	   				handleGOAutoConnect();
	   				break;
	   			}
			}
		}	
	};
	
	 // The Handler that gets information back from the BluetoothSerialService
    private final Handler myHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (!DEBUG) {
	            // Messages posted by BluetoothSerialService are handled here on the UI thread;
	            // arg1 of a state change is the service state code.
	            switch (msg.what) {
	            case MESSAGE_STATE_CHANGE:
	                switch (msg.arg1) {
	                // Starts the hello/challenge handshake as soon as the link is up, in whatever
	                // mode was set before connecting.
	                case 3: // connected
	                    enableConnectedButton();
	                    handleGOConnected();
	                    myTitle.setText(R.string.title_connected_to);
	                    myTitle.append(myConnectedDeviceName);
	                    break;
	                case 2: // connecting
	                    myTitle.setText(R.string.title_connecting);
	                    break;
	                case 1: // listening
	                // Link lost or dropped: both slot buttons come back, and the GO state and ping
	                // timer are reset.
	                case 0: // idle
	                    enableButtons();
	                    handleGODisconnect();
	                    myTitle.setText(R.string.title_not_connected);
	                    break;
	                }
	                break;
	            case MESSAGE_DEVICE_INFO:
	                // save the connected device's name and display it in toast.
	                myConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
	                Toast.makeText(getApplicationContext(), "Connected to " + myConnectedDeviceName, Toast.LENGTH_SHORT).show();
	                // Kept for comparison with slot MACs in handleGOActivate, handleGOAutoConnect,
	                // handleGOSetNewName, and for storing on pairing.
	                myConnectedDeviceAddress = msg.getData().getString(DEVICE_ADDRESS);
	                break;
	            case MESSAGE_TOAST:
	                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
	                break;
	            case MESSAGE_READ:
	            	byte[] readBuf = (byte[]) msg.obj;
	            	// arg1 is the number of valid bytes in readBuf; handleGOData cuts the decoded
	            	// text to that length.
	            	handleGOData(readBuf, msg.arg1);
	               break;
	            }
        	}
        }
    };
	

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exactly two slots; each loop and index in this class assumes that size.
        myGODevices = new GODevice[2];

        for (int i = 0; i < 2; i++) {
        	myGODevices[i] = new GODevice();
        }
        
        myGOCurDevice = 0;
        // Defaults (no autoconnect, timeout 10) that readPrefs replaces with stored values.
        myAutoConnectGO = 2;
        myConnectionTimeout = 10;
        
        // Read settings
        myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        readPrefs();
        
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        myTitle = (TextView) findViewById(R.id.title_left_text);
        myTitle.setText(R.string.app_name);
        // The left title view only gets the app name; myTitle then points to the right view, which
        // the Bluetooth handler updates.
        myTitle = (TextView) findViewById(R.id.title_right_text);

    	ImageView ivLogo = (ImageView) findViewById(R.id.logoImageView);
    	ivLogo.setClickable(true);
    	// Tapping the logo opens a fixed web page in the browser via ACTION_VIEW.
    	ivLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent =
                    		new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                    startActivity(browserIntent);
                }
       });

        myGO1Button = (Button) findViewById(R.id.GOButton1);
        // Returning false for an empty slot leaves the long press unconsumed, so no settings
        // screen opens for an unpaired slot.
        myGO1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean res = false;
            	if (!myGODevices[0].isEmpty()) {
            		myGOCurDevice =  0;
            		doShowGOSettings();
            		res = true;
            	}
            	return res;
            }
        });
        // An empty slot first picks a device to pair; a filled slot starts activation.
        myGO1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (myGODevices[0].isEmpty()) {
            		myGOCurDevice =  0;
            		Intent serverIntent = new Intent(PridaVio.this, DeviceListActivity.class);
                	startActivityForResult(serverIntent, REQUEST_PAIR_DEVICE);
            	} else {
            		myGOCurDevice =  0;
            		handleGOActivate();
            	}
            }
        });

        myGO2Button = (Button) findViewById(R.id.GOButton2);
        myGO2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean res = true;
            	if (!myGODevices[1].isEmpty()) {
            		myGOCurDevice =  1;
            		doShowGOSettings();
            	} else {
            		res = false;
            	}
                return res;
            }
        });
        myGO2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (myGODevices[1].isEmpty()) {
            		myGOCurDevice =  1;
            		Intent serverIntent = new Intent(PridaVio.this, DeviceListActivity.class);
                	startActivityForResult(serverIntent, REQUEST_PAIR_DEVICE);
            	} else {
            		myGOCurDevice =  1;
            		handleGOActivate();
            	}
            }
        });

        // Disables itself at once, then restarts the service to drop the link; the state 0 or 1
        // message that follows resets the buttons and GO state.
        myAbortButton = (Button) findViewById(R.id.abortButton);
        myAbortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	myAbortButton.setEnabled(false);

            	// Abort the connection
                if (!DEBUG) {
                	mySerialService.stop();
                	mySerialService.start();
                }
            }
        });

        // Needs the buttons found above and the values loaded by readPrefs.
        updatePrefs();
        
        if (!DEBUG) {
            // Get local Bluetooth adapter
            myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // If the adapter is null, then Bluetooth is not supported
            if (myBluetoothAdapter == null) {
            	// Without an adapter the service is never created and the dialog closes the
            	// activity.
            	finishDialogNoBluetooth();
            } else {
                mySerialService = new BluetoothSerialService(this, myHandlerBT);
                // Marks a fresh start so the first onResume considers autoconnect.
                myWasStopped = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared on each start; onActivityResult also clears it when Bluetooth was turned on.
        myEnablingBT = false;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Skips the whole resume logic while the enable-Bluetooth request is in progress.
        if (!myEnablingBT) {
	        // When the activity starts, ensure BT is still enabled
	        if (myBluetoothAdapter != null) {
	            if (!myBluetoothAdapter.isEnabled()) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setMessage(R.string.alert_dialog_turn_on_bt)
	                       .setIcon(android.R.drawable.ic_dialog_alert)
	                       .setTitle(R.string.alert_dialog_warning_title)
	                       .setCancelable(false)
	                       .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                        	   // Set before the system screen opens, because this activity
	                        	   // pauses and resumes around it.
	                        	   myEnablingBT = true;
	                        	   Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                        	   startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	                           }
	                       })
	                       .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                          		finishDialogNoBluetooth();
	                           }
	                       });
	                AlertDialog alert = builder.create();
	                alert.show();
	            }
	        }
	
	        // Performing this check in onResume() covers the case in which BT was
	        // not enabled during onStart(), so we were paused to enable it...
	        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
	        if (!DEBUG) {
		        // Only if the state is idle, do we know that we haven't started already
		        if (mySerialService != null && mySerialService.getState() == 0) {
		              // Start the Bluetooth services
		              mySerialService.start();
		        }
	
		        if (myBluetoothAdapter != null) {
			    	// Slot data and the autoconnect choice are re-read from storage on each
			    	// resume.
			    	readPrefs();
			        // Example: stored autoconnect "1" with slot 1 filled selects device 1 and
			        // schedules MISCTIMER_DO_AUTOCON; with slot 1 empty, autoconnect is reset to 2
			        // and saved.
			        if (myWasStopped && myAutoConnectGO < 2) {
			        	boolean doAutoConnect = false;
			        	if (myAutoConnectGO == 0) {
			        		if (!myGODevices[0].isEmpty()) {
			        			myGOCurDevice = 0;
			        			doAutoConnect = true;
			        		} else {
			        			myAutoConnectGO = 2;
			        			writePrefs(4);
			        		}
			        	} else {
			        		if (!myGODevices[1].isEmpty()) {
			        			myGOCurDevice = 1;
			        			doAutoConnect = true;
			        		} else {
			        			myAutoConnectGO = 2;
			        			writePrefs(4);
			        		}
			        	}
			        	if (doAutoConnect) {
			    			// Posted with a 300 ms delay rather than run inline;
			    			// handleGOAutoConnect then runs on the UI thread.
			    			myHandlerMiscTimer.sendEmptyMessageDelayed(MISCTIMER_DO_AUTOCON, 300);
			        	}
			        }
			        // Cleared even when no autoconnect happened, so only a later onStop re-arms
			        // it.
			        myWasStopped = false;
			        updatePrefs();
		        }
	        }
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Going into the background re-arms autoconnect for the next resume.
        myWasStopped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!DEBUG) {
        	// Null when Bluetooth is missing, since the service is created only with an adapter.
        	if (mySerialService != null) mySerialService.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
 		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
        	doShowSettings();
            return true;
        case R.id.menu_help:
        	doShowHelp();
            return true;
        }
        return false;
    }
    
    /**
     * Passes both slot names to the settings screen, with an empty string for an unused slot so
     * the array always has two entries.
     */
    private void doShowSettings() {
    	Intent serverIntent = new Intent(this, AppSettingsActivity.class);
    	Bundle extras = new Bundle();
    	String [] devArray = new String[2];
    	for (int i = 0; i < 2; i++) {
    		if (myGODevices[i].isEmpty()) {
    			devArray[i] = "";
    		} else {
    			devArray[i] = myGODevices[i].getDeviceName();
    		}
    	}
    	extras.putStringArray(AppSettingsActivity.EXTRA_AVAILABLE_DEVICES, devArray);
    	serverIntent.putExtras(extras);
    	startActivity(serverIntent);
    }
    
    private void doShowHelp() {
    	Intent serverIntent = new Intent(this, HelpActivity.class);
    	startActivity(serverIntent);
    }

    /**
     * Missing keys fall back to "Empty" for MAC and name and to a default key string; both slots
     * are loaded in one pass.
     */
    private void readPrefs() {
	   	String mac = myPrefs.getString(KEY_GD_MAC1, "Empty");
    	String devname = myPrefs.getString(KEY_GD_DEVNAME1, "Empty");
    	String key = myPrefs.getString(KEY_GD_KEY1, "0123456789abcdef");
    	myGODevices[0].setMacAddr(mac);
    	myGODevices[0].setDeviceName(devname);
    	myGODevices[0].setKey(key);
     	mac = myPrefs.getString(KEY_GD_MAC2, "Empty");
    	devname = myPrefs.getString(KEY_GD_DEVNAME2, "Empty");
       	key = myPrefs.getString(KEY_GD_KEY2, "0123456789abcdef");
    	myGODevices[1].setMacAddr(mac);
    	myGODevices[1].setDeviceName(devname);
    	myGODevices[1].setKey(key);
     	
    	// Both numbers are stored as strings, and parseInt throws NumberFormatException if a
    	// stored value is not numeric.
    	myAutoConnectGO = Integer.parseInt(myPrefs.getString(KEY_GENERAL_AUTOCONNECT, "2"));
    	myConnectionTimeout = Integer.parseInt(myPrefs.getString(KEY_GENERAL_TIMEOUTCON, "10"));
    }
    
    // which: 0 or 1 writes that GO device, 3 writes both devices, 4 writes the autoconnect setting
    private void writePrefs(int which) {
    	// which selects what is saved: 0 or 1 one slot, 3 both slots, 4 only the autoconnect
    	// choice; other values commit an empty edit.
    	SharedPreferences.Editor prefEdit = myPrefs.edit();

     	// The MAC is always written, but an empty slot gets the "Empty" name and default key
     	// instead of its own values.
     	if (which == 0 || which == 3) {
    		prefEdit.putString(KEY_GD_MAC1, myGODevices[0].getMacAddr());
    		if (myGODevices[0].isEmpty()) {
    			prefEdit.putString(KEY_GD_DEVNAME1, "Empty");
    			prefEdit.putString(KEY_GD_KEY1, "0123456789abcdef");
    		} else {
    			prefEdit.putString(KEY_GD_DEVNAME1, myGODevices[0].getDeviceName());
    			prefEdit.putString(KEY_GD_KEY1, myGODevices[0].getKey());
    		}
    	}
    	if (which == 1 || which == 3) {
      		prefEdit.putString(KEY_GD_MAC2, myGODevices[1].getMacAddr());
    		if (myGODevices[1].isEmpty()) {
    			prefEdit.putString(KEY_GD_DEVNAME2, "Empty");
    			prefEdit.putString(KEY_GD_KEY2, "0123456789abcdef");
    		} else {
    			prefEdit.putString(KEY_GD_DEVNAME2, myGODevices[1].getDeviceName());
    			prefEdit.putString(KEY_GD_KEY2, myGODevices[1].getKey());
    		}
    	}
     	if (which == 4) {
    		prefEdit.putString(KEY_GENERAL_AUTOCONNECT, String.valueOf(myAutoConnectGO));
    	}
    	// commit writes synchronously on the UI thread and returns once the values are stored.
    	prefEdit.commit();
    }

    /**
     * Refreshes labels and long-press: an empty slot shows the pair label and ignores long
     * presses, and the autoconnect slot gets an extra line.
     */
    private void updatePrefs() {
    	if (myGODevices[0].isEmpty()) {
    		myGO1Button.setText(R.string.pair);
    		myGO1Button.setLongClickable(false);
    	} else {
    		if (myAutoConnectGO == 0) {
    			myGO1Button.setText(myGODevices[0].getDeviceName() + "\n" + "[Autoconnect enabled]");
    		} else {
    			myGO1Button.setText(myGODevices[0].getDeviceName());
    		}
    		myGO1Button.setLongClickable(true);
    	}
    	if (myGODevices[1].isEmpty()) {
    		myGO2Button.setText(R.string.pair);
    		myGO2Button.setLongClickable(false);
    	} else {
    		if (myAutoConnectGO == 1) {
    			myGO2Button.setText(myGODevices[1].getDeviceName() + "\n" + "[Autoconnect enabled]");
    		} else {
    			myGO2Button.setText(myGODevices[1].getDeviceName());
    		}
    		myGO2Button.setLongClickable(true);
    	}
    }

    /**
     * Only the name goes to the settings screen; the answer comes back in onActivityResult under
     * REQUEST_HANDLE_SETTINGS.
     */
    private void doShowGOSettings() {
    	GODevice curGODev = myGODevices[myGOCurDevice];
    	Intent serverIntent = new Intent(this, DeviceSettingsActivity.class);
    	Bundle extras = new Bundle();
    	extras.putString(DeviceSettingsActivity.EXTRA_DEVICE_NAME, curGODev.getDeviceName());
    	serverIntent.putExtras(extras);
    	startActivityForResult(serverIntent, REQUEST_HANDLE_SETTINGS);
    }
    
    /**
     * Returns the service state code, with 3 meaning connected, as used by the handlers and the
     * handleGO methods.
     */
    public int getConnectionState() {
		return mySerialService.getState();
    }
    
    // Sends a command with an optional payload to GO, terminated by CR
    public void sendToGO(byte [] cmd, byte [] add) {
		// Builds one frame as command, then payload if present, then terminator; the catch exists
		// only because write(byte[]) declares IOException.
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		try {
			msg.write(cmd);
			if (add != null) msg.write(add);
			msg.write(GOMSG_TERM);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sends the whole frame in one write call.
		if (!DEBUG) mySerialService.write(msg.toByteArray());
    }
    
    /**
     * Modal dialog whose only button finishes the activity.
     */
    public void finishDialogNoBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_no_bt)
               .setIcon(android.R.drawable.ic_dialog_info)
               .setTitle(R.string.app_name)
               .setCancelable(false)
               .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                  		finish();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_PAIR_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
           		// The address chosen in DeviceListActivity becomes the pairing target; its name
           		// and address are learned later through MESSAGE_DEVICE_INFO.
           		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        		BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(address);
                if (!DEBUG) {
                	disableButtons();
            		// Mode is set before connect, because handleGOConnected and handleGOData read
            		// it once the link is up.
            		myGOMode = GOMODE_PAIR;
                	mySerialService.connect(device);
                }
                Toast.makeText(getApplicationContext(), "Pairing in-progress...", Toast.LENGTH_SHORT).show();
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) {
            	// User did not enable Bluetooth or an error occurred
            	Log.d(LOG_TAG, "BT not enabled");
            	if (!DEBUG) finishDialogNoBluetooth();
            } else {
            	// The resume that follows starts the service, reads the prefs and, as after a
            	// stop, checks autoconnect, which could not connect while Bluetooth was off.
            	myEnablingBT = false;
            	// Makes the following resume treat Bluetooth coming on like a return from the
            	// background, so autoconnect can be tried.
            	myWasStopped = true;
            }
            break;
        case REQUEST_HANDLE_SETTINGS:
        	if (resultCode == Activity.RESULT_OK) {
        		GODevice curGODev = myGODevices[myGOCurDevice];
        		String newIQRName = data.getExtras().getString(DeviceSettingsActivity.EXTRA_DEVICE_NAME);
        		// A rename is sent only when the returned name differs from the stored one;
        		// identical names do nothing.
        		if (newIQRName.compareTo(curGODev.getDeviceName()) != 0) {
        			myGONewName = newIQRName;
        			if (!DEBUG) handleGOSetNewName();
        		}
        	} else if (resultCode == Activity.RESULT_FIRST_USER) {
        		// Settings screen asked to unpair the device
        		if (!DEBUG) handleGOUnPair();
        	}
           	break;
        }
    }
    
    /**
     * Only sends when no other exchange is pending, so a ping never overlaps an activate or rename
     * reply.
     */
    private void handleGOSendPing() {
    	if (myGOState == GOSTATE_NONE) {
    		myGOState = GOSTATE_WAIT_PING_RESP;
    		sendToGO(GOMSG_PING, null);
    	}
    }
    
    /**
     * Asks for confirmation before clearing the current slot; choosing no leaves everything
     * unchanged.
     */
    private void handleGOUnPair() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_unpair_device)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(R.string.alert_dialog_warning_title)
               .setCancelable(false)
               .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   	   GODevice curGODev = myGODevices[myGOCurDevice];
                	   BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
					   try {
						 	// removeBond is looked up by name at runtime and invoked by
						 	// reflection; any exception is logged and the slot is cleared anyway.
						 	Method m = device.getClass().getMethod("removeBond", (Class[]) null);
						  	m.invoke(device, (Object[]) null);
					   } catch (Exception e) { Log.e(LOG_TAG, e.getMessage()); }
					   curGODev.setEmpty();
					   // Both slots are rewritten, so the cleared one is saved as "Empty".
					   writePrefs(3);
					   // If autoconnect pointed at a slot that is now empty, it is switched off
					   // and saved before the labels are refreshed.
					   if (myAutoConnectGO == 0) {
						   if (myGODevices[0].isEmpty()) {
							   myAutoConnectGO = 2;
		            		   writePrefs(4);
						   }
					   } else {
						   if (myGODevices[1].isEmpty()) {
							   myAutoConnectGO = 2;
		            		   writePrefs(4);
						   }
					   }
					   updatePrefs();
                   }
               })
               .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
        
    }
    
    /**
     * Blocks both slot buttons during a connect and turns the abort button into an enabled abort.
     */
    private void disableButtons() {
    	myGO1Button.setEnabled(false);
    	myGO2Button.setEnabled(false);
    	myAbortButton.setText(R.string.abort);
    	myAbortButton.setEnabled(true);
    }

    /**
     * Re-enables only the button of the active slot; the other stays disabled while connected.
     */
    private void enableConnectedButton() {
    	if (myGOCurDevice == 0) {
    		myGO1Button.setEnabled(true);
    	} else {
    		myGO2Button.setEnabled(true);
    	}
    	myAbortButton.setText(R.string.disconnect);
    }

    /**
     * Restores both slot buttons and disables abort; it runs on the idle and listening state.
     */
    private void enableButtons() {
    	myGO1Button.setEnabled(true);
    	myGO2Button.setEnabled(true);
    	myAbortButton.setEnabled(false);
    }

    
    private void startGOPing() {
    	if (!DEBUG) {
	    	// Schedules at most one pending tick, 5 s out, and none once the counter has passed
	    	// 12.
	    	if (!myHandlerMiscTimer.hasMessages(MISCTIMER_DO_PING) && (myGOPingCounter <= 12)) {
	    		myHandlerMiscTimer.sendEmptyMessageDelayed(MISCTIMER_DO_PING, 5000);
	    	}
    	}
    }
    
    /**
     * Cancels a pending tick and resets the counter, so a later startGOPing begins a fresh count.
     */
    private void stopGOPing() {
    	if (!DEBUG) {
    		myHandlerMiscTimer.removeMessages(MISCTIMER_DO_PING);
    		myGOPingCounter = 0;
    	}
    }

    /**
     * Each mode opens the same way: send hello and wait for the challenge.
     */
    private void handleGOConnected() {
    	if (!DEBUG) {
    		if (myGOMode == GOMODE_PAIR) {
    			sendToGO(GOMSG_HELLO, null);
    			myGOState = GOSTATE_WAIT_CHAL;
    		} else {
    			sendToGO(GOMSG_HELLO, null);
    			myGOState = GOSTATE_WAIT_CHAL;
    		}
    	}
    }

    private void handleGOActivate() {
    	if (!DEBUG) {
	    	// Ignored while any exchange is pending, so repeated taps during a handshake do
	    	// nothing.
	    	if (myGOState == GOSTATE_NONE) {
	    		stopGOPing();
	    		myGOMode = GOMODE_ACTIVATE;
	    		GODevice curGODev = myGODevices[myGOCurDevice];
	    		// Three cases: connected to this slot sends ACTIVATE at once; connected elsewhere
	    		// restarts and reconnects; not connected just connects. Both connect paths
	    		// activate after the handshake.
	    		if (getConnectionState() == 3) {
	    			// Compares the stored MAC with the address reported by the service for the
	    			// current link.
	    			if (curGODev.getMacAddr().compareTo(myConnectedDeviceAddress) != 0) {
	    				mySerialService.stop();
	    				mySerialService.start();
	    	        	BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
	    				mySerialService.connect(device);
	    	            disableButtons();
	    			} else {
	    				// The state is set before sending, so the reply is matched to ACTIVATE.
	    				myGOState = GOSTATE_WAIT_ACT_RESP;
	    				sendToGO(GOMSG_ACTIVATE, null);
	    			}
	    		} else {
		        	BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
		            disableButtons();
					mySerialService.connect(device);
	    		}
	    	}
    	}
    }

    /**
     * Same connect logic as activation, but when the link is already to this slot nothing is sent
     * and only the mode changes.
     */
    private void handleGOAutoConnect() {
    	if (!DEBUG) {
    		myGOMode = GOMODE_AUTOCONNECT;
    		GODevice curGODev = myGODevices[myGOCurDevice];
    		if (getConnectionState() == 3) {
    			if (curGODev.getMacAddr().compareTo(myConnectedDeviceAddress) != 0) {
    				mySerialService.stop();
    				mySerialService.start();
    	        	BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
    				mySerialService.connect(device);
    	            disableButtons();
    			}
    		} else {
	        	BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
	            disableButtons();
				mySerialService.connect(device);
    		}
    	}
    }

    /**
     * Like handleGOActivate, but sends SETNAME with myGONewName at once if already linked;
     * otherwise the name is sent after the handshake.
     */
    private void handleGOSetNewName() {
    	if (!DEBUG) {
	    	stopGOPing();
	   		myGOMode = GOMODE_SAVESETTINGS;
    		GODevice curGODev = myGODevices[myGOCurDevice];
    		if (getConnectionState() == 3) {
    			if (curGODev.getMacAddr().compareTo(myConnectedDeviceAddress) != 0) {
    				mySerialService.stop();
    				mySerialService.start();
    	        	BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
    				mySerialService.connect(device);
    	            disableButtons();
    			} else {
    				myGOState = GOSTATE_WAIT_SETNAME_RESP;
    				sendToGO(GOMSG_SETNAME, myGONewName.getBytes());
    			}
    		} else {
	        	BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
	            disableButtons();
				mySerialService.connect(device);
    		}
    	}
    }
    
    // Connection closed or lost: reset the GO state and stop pinging.
    private void handleGODisconnect() {
    	myGOState = GOSTATE_NONE;
    	stopGOPing();
    }
    
    /**
     * Failed pairing: after the dialog the service is restarted to drop the link, and the slot
     * stays empty because it was never saved.
     */
    private void handleGOFailedPairing() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_failed_pairing)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(R.string.alert_dialog_warning_title)
               .setCancelable(false)
               .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
            		   mySerialService.stop();
            		   mySerialService.start();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Failed challenge on a paired device: after the dialog the bond is removed, the slot cleared
     * and saved, and the labels refreshed.
     */
    private void handleGOFailedChallenge() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_phone_removed)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(R.string.alert_dialog_warning_title)
               .setCancelable(false)
               .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   GODevice curGODev = myGODevices[myGOCurDevice];
                	   BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(curGODev.getMacAddr());
					   try {
						 	Method m = device.getClass().getMethod("removeBond", (Class[]) null);
						  	m.invoke(device, (Object[]) null);
					   } catch (Exception e) { Log.e(LOG_TAG, e.getMessage()); }
					   curGODev.setEmpty();
					   writePrefs(3);
					   updatePrefs();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    

    /**
     * Advances the GO state machine with one chunk of bytes from the service; data arriving in any
     * state not listed below is ignored.
     */
    private void handleGOData(byte [] readBuf, int arg1) {
    	String rstr = "NACK";
    	try {
			// ISO-8859-1 maps each byte to one char, so the byte count in arg1 is also the char
			// count; if decoding throws, rstr stays "NACK".
			rstr = new String(readBuf, "ISO-8859-1");
	   		rstr = rstr.substring(0, arg1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	// An empty reply yields '\0', which matches no case test below.
    	char first = rstr.length() > 0 ? rstr.charAt(0) : '\0';
    	switch (myGOState) {

    	case GOSTATE_WAIT_CHAL:
    		// Needs the 'C' marker plus 32 chars: a 40-char reply starting with 'C' gives chars 1
    		// to 32 as the challenge; shorter replies are ignored and the state stays.
    		if (first == 'C' && rstr.length() >= 33) {
    			String challenge = rstr.substring(1, 33);
    			String response = myGODevices[myGOCurDevice].generateChgResponse(challenge);
    			myGOState = GOSTATE_WAIT_CHAL_RESP;
    			sendToGO(GOMSG_CHGRESP, response.getBytes());
    		} break;

    	case GOSTATE_WAIT_CHAL_RESP:
    		if (first == 'O') {
    			switch (myGOMode) {
    			case GOMODE_PAIR:
    				// The slot is filled only after the challenge succeeds, then saved and shown
    				// before the phone's Bluetooth name is sent.
    				myGODevices[myGOCurDevice].setMacAddr(myConnectedDeviceAddress);
    				myGODevices[myGOCurDevice].setDeviceName(myConnectedDeviceName);
    				writePrefs(myGOCurDevice);
					updatePrefs();
    				myGOState = GOSTATE_WAIT_SETDEVNAME_RESP;
					sendToGO(GOMSG_SETDEVNAME, myBluetoothAdapter.getName().getBytes());
					break;
    			case GOMODE_SAVESETTINGS:
    				myGOState = GOSTATE_WAIT_SETNAME_RESP;
					sendToGO(GOMSG_SETNAME, myGONewName.getBytes());
    				break;
    			case GOMODE_ACTIVATE:
    				myGOState = GOSTATE_WAIT_ACT_RESP;
    				// A name reported for the link that differs from the stored one replaces it in
    				// the slot and in storage.
    				if (myConnectedDeviceName.compareTo(myGODevices[myGOCurDevice].getDeviceName()) != 0) {
        				myGODevices[myGOCurDevice].setDeviceName(myConnectedDeviceName);
        				writePrefs(myGOCurDevice);
						updatePrefs();
    				}
    				sendToGO(GOMSG_ACTIVATE, null);
    				break;
    			case GOMODE_AUTOCONNECT:
    				// Autoconnect ends in an idle link with pinging; the mode becomes ACTIVATE for
    				// later button presses.
    				myGOMode = GOMODE_ACTIVATE;
    				myGOState = GOSTATE_NONE;
					startGOPing();
					break;
    			}
    		} else {
    			// Any reply other than 'O' is a failure; the dialog depends on whether this was a
    			// first pairing.
    			if (myGOMode == GOMODE_PAIR) {
    				handleGOFailedPairing();
    			} else {
    				handleGOFailedChallenge();
    			}
    			myGOState = GOSTATE_NONE;
    		} break;

    	// Either outcome returns to idle; only success starts the ping timer.
    	case GOSTATE_WAIT_ACT_RESP:
    		if (first == 'O') {
				Toast.makeText(getApplicationContext(), myConnectedDeviceName + " activated!", Toast.LENGTH_SHORT).show();
				startGOPing();
    		} else {
				Toast.makeText(getApplicationContext(), "Failed to activate " + myConnectedDeviceName, Toast.LENGTH_SHORT).show();
    		}
       		myGOState = GOSTATE_NONE;
    		break;
    		
    	case GOSTATE_WAIT_SETNAME_RESP:
    		// The slot is renamed only when the device confirms; otherwise the old name stays and
    		// myGONewName is left as it was.
    		if (first == 'O') {
				myGODevices[myGOCurDevice].setDeviceName(myGONewName);
				writePrefs(myGOCurDevice);
				updatePrefs();
				startGOPing();
    		}
    		// Mode and state are reset whatever the reply, so the next button press starts from
    		// idle.
    		myGOMode = GOMODE_ACTIVATE;
       		myGOState = GOSTATE_NONE;
    		break;

    	case GOSTATE_WAIT_SETDEVNAME_RESP:
    		if (first == 'O') {
    		}
    		// Ends the pairing flow: back to idle, and the active slot's button is enabled again.
    		myGOMode = GOMODE_ACTIVATE;
       		myGOState = GOSTATE_NONE;
       		enableConnectedButton();
    		break;
    		
    	// Each confirmed ping schedules the next tick; a missing or failed reply stops the chain
    	// until another exchange restarts it.
    	case GOSTATE_WAIT_PING_RESP:
    		if (first == 'O') {
       			startGOPing();
    		}
       		myGOState = GOSTATE_NONE;
    		break;
    		
    	}
    }

}
