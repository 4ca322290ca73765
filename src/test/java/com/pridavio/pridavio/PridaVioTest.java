/*
 * Robolectric tests that drive the PridaVio activity through pairing via DeviceListActivity,
 * activating, autoconnecting, renaming and unpairing slots, and the prompts shown when Bluetooth
 * is missing or off. Each test seeds preferences and the shadow adapter, builds the activity with
 * start(), then acts on its views and dialogs. GOStandIn objects answer the serial protocol on
 * threads of their own and record commands, activations and the phone's name. Because those
 * replies arrive off the main thread, tests poll with waitFor until something they can observe
 * appears, such as a toast, a preference or a recorded command.
 */
package com.pridavio.pridavio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavio.go.GOStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PridaVioTest {
	/**
	 * Same 16 characters as GODevice's default key, so a GO built with it accepts the app's
	 * challenge responses; tests pass another key to make the GO refuse.
	 */
	private static final String KEY = "0123456789abcdef";
	private static final String GO1 = "00:11:22:33:44:01";

	private BluetoothAdapter adapter;
	private SharedPreferences prefs;
	private ActivityController<PridaVio> controller;
	private PridaVio main;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Each test starts with Bluetooth on; tests that need it off switch it off before start().
		shadowOf(adapter).setEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Runs the activity through the rest of its lifecycle after each test; skipped when no
		// activity was built.
		if (controller != null) controller.pause().stop().destroy();
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so main is live and
		// showing.
		controller = Robolectric.buildActivity(PridaVio.class).setup();
		main = controller.get();
	}

	private GOStandIn pairedGO(String key) {
		GOStandIn go = new GOStandIn(GO1, "GO one", key);
		// Slot 1's keys are written before start() so the activity finds the GO already paired;
		// commit() writes them at once.
		prefs.edit().putString("GDMAC1", GO1).putString("GDDEVNAME1", "GO one").commit();
		shadowOf(go.device).setCreatedBond(true);
		shadowOf(go.device).setBondState(BluetoothDevice.BOND_BONDED);
		return go;
	}

	// Presses the empty first button, scans in the device list and chooses the GO that answers.
	private DeviceListActivity choose(GOStandIn go) {
		main.findViewById(R.id.GOButton1).performClick();
		DeviceListActivity list = started(DeviceListActivity.class);
		list.findViewById(R.id.button_scan).performClick();
		go.announce(list);
		// Delivers the found broadcast to the list's receiver, which adds the GO as the first new
		// device.
		shadowOf(getMainLooper()).idle();
		// Index 0 is the announced GO, because the new-devices list was empty until the scan.
		shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0);
		returnResult(list);
		return list;
	}

	// The serial service and the GO work on threads of their own; the app's clock moves 50 ms a turn.
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each turn moves the main looper's clock 50 ms, running due handler messages and delayed
		// work, then sleeps 5 ms of real time so the worker threads progress; 1000 turns caps a
		// wait at 50 s of app time.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		// A last idle runs whatever the final turn queued before the caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AlertDialog dialog(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This is itself an assertion: it fails unless the latest alert shows that message.
		assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private <T extends Activity> T started(Class<T> type) {
		// peek leaves the intent queued so that returnResult can still take it with
		// getNextStartedActivity; call started() before returnResult().
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private void returnResult(Activity from) {
		// Hands the child's result code and intent to main, as if the child had finished.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(getMainLooper()).idle();
	}

	private void activate(GOStandIn go) throws InterruptedException {
		main.findViewById(R.id.GOButton1).performClick();
		waitFor(() -> "GO one activated!".equals(ShadowToast.getTextOfLatestToast()));
		// The toast alone is not enough: the GO must have counted exactly one A command.
		assertEquals(1, go.activations);
	}

	@Test
	public void startShowsTitleButtonsAndDisabledAbort() {
		start();
		assertEquals("PridaVio", text(main, R.id.title_left_text));
		assertEquals("not connected", text(main, R.id.title_right_text));
		assertEquals("Pair GO device", text(main, R.id.GOButton1));
		assertEquals("Pair GO device", text(main, R.id.GOButton2));
		assertFalse(main.findViewById(R.id.abortButton).isEnabled());
	}

	@Test
	public void withoutAdapterTheDialogsOkClosesTheApp() {
		// With no adapter at all, the dialog's OK is expected to finish the activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		click(dialog(R.string.alert_dialog_no_bt), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndARefusalClosesTheApp() {
		shadowOf(adapter).setEnabled(false);
		start();
		click(dialog(R.string.alert_dialog_turn_on_bt), DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// A refused enable request should lead to the no-Bluetooth dialog, which dialog() checks
		// is the latest.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		dialog(R.string.alert_dialog_no_bt);
	}

	@Test
	public void turningBluetoothOnThroughThePromptAutoconnects() throws InterruptedException {
		GOStandIn go = pairedGO(KEY);
		prefs.edit().putString("ACGODEVICE", "0").commit();
		shadowOf(adapter).setEnabled(false);
		start();
		// While Bluetooth is off, ShadowGODevice makes the autoconnect attempt fail, so this toast
		// comes first.
		waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		click(dialog(R.string.alert_dialog_turn_on_bt), DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The result is delivered between pause and resume with the adapter already on, the order
		// in which Android returns an activity to the front.
		controller.pause();
		shadowOf(adapter).setEnabled(true);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		controller.resume();
		// A ping shows that the retried autoconnect got through authentication.
		waitFor(() -> go.commands.contains("P"));
	}

	@Test
	public void pairingAScannedGOFillsTheSlot() throws InterruptedException {
		GOStandIn bonded = new GOStandIn("00:11:22:33:44:02", "GO bonded", KEY);
		GOStandIn found = new GOStandIn(GO1, "GO found", KEY);
		// A bonded device fills the paired list, so the scanned GO appears only in the new-devices
		// list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded.device));
		start();
		DeviceListActivity list = choose(found);
		assertEquals("GO bonded\n00:11:22:33:44:02", ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));
		// phoneName is set once the GO receives an SD command, and it must carry the adapter's
		// name.
		waitFor(() -> found.phoneName != null);
		assertEquals(adapter.getName(), found.phoneName);
		assertEquals(GO1, prefs.getString("GDMAC1", null));
		assertEquals("GO found", prefs.getString("GDDEVNAME1", null));
		assertEquals("GO found", text(main, R.id.GOButton1));
	}

	@Test
	public void deviceListWithNothingFoundChoosesNothing() {
		start();
		main.findViewById(R.id.GOButton1).performClick();
		DeviceListActivity list = started(DeviceListActivity.class);
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		// No device is announced; the finish broadcast alone puts the title back and adds the
		// placeholder.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(getMainLooper()).idle();
		assertEquals(list.getString(R.string.select_device), list.getTitle());
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_found), found.getItemAtPosition(0));
		// Neither placeholder line holds a newline, so clicking either leaves the list open.
		shadowOf(found).performItemClick(0);
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		assertFalse(list.isFinishing());
	}

	@Test
	public void aGOWithAnotherKeyRefusesPairing() throws InterruptedException {
		// The GO's key differs from the default key an empty slot carries, so the GO rejects the
		// phone's response.
		GOStandIn go = new GOStandIn(GO1, "GO one", "fedcba9876543210");
		start();
		choose(go);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(dialog(R.string.alert_dialog_failed_pairing), DialogInterface.BUTTON_NEUTRAL);
		// Reading with "Empty" as the default passes whether the key is absent or set to "Empty";
		// either way the slot was not filled.
		assertEquals("Empty", prefs.getString("GDMAC1", "Empty"));
		assertEquals("Pair GO device", text(main, R.id.GOButton1));
	}

	@Test
	public void activatingAPairedGOThenKeepsTheLinkAlive() throws InterruptedException {
		GOStandIn go = pairedGO(KEY);
		start();
		activate(go);
		assertEquals("connected: GO one", text(main, R.id.title_right_text));
		// Each answered ping schedules the next one, 5 s later.
		waitFor(() -> go.commands.size() == 5);
		// Index 1 is skipped because it is the R response, which changes with the GO's random
		// challenge; the two ping gaps alone take about 200 waitFor turns (10 s at 50 ms a turn).
		assertEquals(Arrays.asList("H", "A", "P", "P"), Arrays.asList(go.commands.get(0), go.commands.get(2), go.commands.get(3), go.commands.get(4)));
	}

	@Test
	public void aRefusedChallengeUnpairsTheSlot() throws InterruptedException {
		// The slot is stored and bonded, but the GO holds another key, so its challenge check
		// fails.
		GOStandIn go = pairedGO("fedcba9876543210");
		start();
		main.findViewById(R.id.GOButton1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(dialog(R.string.alert_dialog_phone_removed), DialogInterface.BUTTON_NEUTRAL);
		// A failed challenge is expected to remove the bond as well as clear the slot.
		assertEquals(BluetoothDevice.BOND_NONE, go.device.getBondState());
		assertEquals("Empty", prefs.getString("GDMAC1", null));
		assertEquals("Pair GO device", text(main, R.id.GOButton1));
		assertEquals(0, go.activations);
	}

	@Test
	public void anAddressWithNoGOFailsToConnect() throws InterruptedException {
		// The preferences name a GO, but no GOStandIn was built for that address, so
		// ShadowGODevice makes the connect throw.
		prefs.edit().putString("GDMAC1", GO1).putString("GDDEVNAME1", "GO one").commit();
		start();
		main.findViewById(R.id.GOButton1).performClick();
		// Checked right after the click, while the attempt is still running on the service's
		// thread.
		assertFalse(main.findViewById(R.id.GOButton2).isEnabled());
		waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("not connected", text(main, R.id.title_right_text));
		assertTrue(main.findViewById(R.id.GOButton1).isEnabled());
		assertTrue(main.findViewById(R.id.GOButton2).isEnabled());
	}

	@Test
	public void aLinkThatTheGOEndsIsReportedLost() throws InterruptedException {
		GOStandIn go = pairedGO(KEY);
		start();
		activate(go);
		// hangUp ends the GO's loop, which closes its pipe, so the phone's read reaches the end of
		// the stream.
		go.hangUp();
		waitFor(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("not connected", text(main, R.id.title_right_text));
	}

	@Test
	public void renamingSendsTheNewNameOnlyWhenChanged() throws InterruptedException {
		GOStandIn go = pairedGO(KEY);
		start();
		main.findViewById(R.id.GOButton1).performLongClick();
		DeviceSettingsActivity settings = started(DeviceSettingsActivity.class);
		EditText name = settings.findViewById(R.id.devicenameEditText);
		assertEquals("GO one", name.getText().toString());
		name.setText("GO renamed");
		settings.findViewById(R.id.saveButton).performClick();
		returnResult(settings);
		// Saving a new name is expected to send SN, which renames the GO's shadow device, and to
		// store the name in slot 1.
		waitFor(() -> "GO renamed".equals(prefs.getString("GDDEVNAME1", null)));
		assertEquals("GO renamed", go.device.getName());
		assertEquals("GO renamed", text(main, R.id.GOButton1));

		// The second save keeps the same name, so the GO's command count must not grow.
		int sent = go.commands.size();
		main.findViewById(R.id.GOButton1).performLongClick();
		settings = started(DeviceSettingsActivity.class);
		settings.findViewById(R.id.saveButton).performClick();
		returnResult(settings);
		assertEquals(sent, go.commands.size());
	}

	@Test
	public void unpairingAsksAndClearsTheSlotAndItsAutoconnect() {
		GOStandIn go = pairedGO(KEY);
		prefs.edit().putString("ACGODEVICE", "0").commit();
		start();
		// The dialog is declined first and the slot must survive; the loop then repeats and
		// accepts.
		for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			main.findViewById(R.id.GOButton1).performLongClick();
			DeviceSettingsActivity settings = started(DeviceSettingsActivity.class);
			settings.findViewById(R.id.unpairButton).performClick();
			returnResult(settings);
			// The unpair button only asks; the slot stays stored until the dialog is answered.
			assertEquals(GO1, prefs.getString("GDMAC1", null));
			click(dialog(R.string.alert_dialog_unpair_device), answer);
		}
		assertEquals(BluetoothDevice.BOND_NONE, go.device.getBondState());
		assertEquals("Empty", prefs.getString("GDMAC1", null));
		// The autoconnect choice, set to "0" above, ends up with the same value an autoconnect to
		// an empty slot is reset to.
		assertEquals("2", prefs.getString("ACGODEVICE", null));
		assertEquals("Pair GO device", text(main, R.id.GOButton1));
	}

	@Test
	public void settingsChoosesTheAutoconnectDevice() {
		pairedGO(KEY);
		start();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		AppSettingsActivity settings = started(AppSettingsActivity.class);
		ListPreference autoconnect = (ListPreference) settings.findPreference("ACGODEVICE");
		// The entries hold the named slot and "none"; the empty second slot is not offered.
		assertEquals(Arrays.asList("GO one", "none"), Arrays.asList(autoconnect.getEntries()));
		autoconnect.performClick(settings.getPreferenceScreen());
		// Moves the clock so the preference's list dialog is showing before its item 0, the GO, is
		// clicked.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(getMainLooper()).idle();
		assertEquals("0", prefs.getString("ACGODEVICE", null));
		// The label is checked after a pause and resume, when main is expected to show the new
		// choice.
		controller.pause().resume();
		assertEquals("GO one\n[Autoconnect enabled]", text(main, R.id.GOButton1));
	}

	@Test
	public void autoconnectAuthenticatesWithoutActivating() throws InterruptedException {
		GOStandIn go = pairedGO(KEY);
		prefs.edit().putString("ACGODEVICE", "0").commit();
		start();
		// Waits for the first ping, which follows authentication.
		waitFor(() -> go.commands.contains("P"));
		assertEquals(0, go.activations);
		// Index 1, the response to the random challenge, is skipped; with no A between H and P,
		// nothing was activated.
		assertEquals(Arrays.asList("H", "P"), Arrays.asList(go.commands.get(0), go.commands.get(2)));
	}

	@Test
	public void autoconnectToAnEmptySlotIsSwitchedOff() {
		// No GO is stored in any slot here.
		prefs.edit().putString("ACGODEVICE", "0").commit();
		start();
		assertEquals("2", prefs.getString("ACGODEVICE", null));
	}

	@Test
	public void abortEndsTheLink() throws InterruptedException {
		GOStandIn go = pairedGO(KEY);
		start();
		activate(go);
		// While the link is up, the other slot's button is disabled.
		assertFalse(main.findViewById(R.id.GOButton2).isEnabled());
		main.findViewById(R.id.abortButton).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("not connected", text(main, R.id.title_right_text));
		assertTrue(main.findViewById(R.id.GOButton1).isEnabled());
		assertTrue(main.findViewById(R.id.GOButton2).isEnabled());
		assertFalse(main.findViewById(R.id.abortButton).isEnabled());
	}

	@Test
	public void helpShowsTheRenderedHelpText() {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		String help = text(started(HelpActivity.class), R.id.helpTextView);
		// No "<" means the markup was rendered rather than shown as text.
		assertTrue(help, help.contains("Activate:") && !help.contains("<"));
	}

	@Test
	public void logoOpensTheMakersPage() {
		start();
		// The logo is expected to open a web page through a VIEW intent.
		main.findViewById(R.id.logoImageView).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example", intent.getDataString());
	}
}
