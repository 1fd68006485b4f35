/*
 * Drives a Bluetooth Low Energy gate lock from one screen. It scans for a peripheral with a fixed
 * advertised name, connects over GATT, and enables the unlock and key-change controls once
 * services are discovered. Each key is a four-digit string split into two one-byte values, written
 * one at a time to separate characteristics of the third discovered service. After each write, the
 * status characteristic at index 3 is read, and its byte decides the next write or dialog. Since
 * every step resumes from an asynchronous GATT callback, progress is carried in the shared fields
 * call, nCount and counter, which click handlers and dialogs set before a write and callbacks read
 * to choose a branch. Keys and the auto-unlock switch are kept in private SharedPreferences.
 */
package com.elsatec.gateunlock;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the click listener for the unlock and key buttons and as the navigation drawer listener.
 * All connection and protocol state lives in instance fields shared between UI-thread handlers and
 * GATT callbacks.
 */
public class GateLockScreen extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    TextView bleDeviceName;
    private Context context;
    private Activity activity;
    private ImageView imgUnlock;
    Button btnChangeMasterKey;
    Button btnChangeRegularKey;
    Button btnScanDevices;
    private boolean isBoleanCheck = false;
    private boolean checkButton;
    private int rssiCounter;
    /**
     * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;
    private boolean isUnlock = true;
    /**
     * Delay in milliseconds that scanLeDevies waits, through Handler.postDelayed, before starting
     * a scan.
     */
    private static final long SCAN_PERIOD = 20;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLeScanner;
    private BluetoothGatt ReDiscover = null;
    private ScanSettings settings;
    /**
     * Left empty in onResume, so the scan is not filtered; name matching happens in the scan
     * callbacks instead.
     */
    private List<ScanFilter> filters;
    private Handler mHandler;
    TextView statusText;
    TextView rssiText;
    ImageView imgElsatec;
    private LocationManager locationManager;
    /**
     * Filled only in onServicesDiscovered and null before that. The key-writing methods test it as
     * their sign that a connection is ready.
     */
    List<BluetoothGattService> services;
    /**
     * Characteristics of the service at index 2. The code uses them by position: 0 and 5 take the
     * two master key bytes, 1 and 2 the two regular key bytes, 3 is read for status, and 4 takes a
     * one-byte command.
     */
    List<BluetoothGattCharacteristic> charList;
    private BluetoothGattService ss = null;
    /**
     * The single GATT client. While it is non-null, ConnectLeDevice opens no new connection.
     */
    private BluetoothGatt mGatt;
    /**
     * Each array holds one byte. The first is written at once; the second is written only after
     * the status read answers 1 or 3.
     */
    byte[] rk_byte_Value;
    byte[] rk_byte_Value_2;
    byte[] mk_byte_value;
    byte[] mk_byte_value_2;
    /**
     * Last command byte written to index 4. The counter == 1 branch of the index 1 write
     * acknowledgement writes it again to index 2.
     */
    byte[] value;
    public int unlockFlag = 0;
    int rssiUpdateText;
    /**
     * Flow marker: 2 means a regular-key change is in progress, 3 is set after the new-master
     * prompt opens, and any non-zero value makes the index 4 acknowledgement open the master key
     * check dialog.
     */
    public int counter = 0;
    private int[] Mean = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Flow marker tested in the write acknowledgements. Values 0, 1 and 3 let an index 0 write
     * continue, and 0, 3 and 4 let an index 1 write continue. Value 1 marks that the previous
     * master key was asked for.
     */
    public int nCount = 0;
    public int checkFlag = 0;
    public int totalCounter = 0;
    /**
     * Both receive the same parsed status number in onCharacteristicRead; the value of call
     * decides which switch is used.
     */
    int keyResponseOne;
    int keyResponseTwo = -1;
    public int checkRssi;
    public int meanValue;
    public int sum;
    /**
     * One dialog is shared by scanning, loading and every key flow. Each flow shows it before a
     * write and dismisses it on a final status.
     */
    ProgressDialog progress;
    /**
     * Selects the branch in onCharacteristicRead: 1 for regular key and unlock, 2 for a
     * regular-key change after master key verification, any other value for the master key flow.
     */
    public int call;
    int menuID;


    /**
     * Preference file and key names. The auto-unlock flag is stored separately under the literal
     * "ischeck".
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String lock_value_pref = "lockvalue";
    public static final String unlock_value_pref = "unlockvalue";
    public static final String mk_pref_key = "masterKey";
    public static final String rk_pref_key = "regularkey";
    SharedPreferences prefernces;
    Button btnUnlockGate;
    /**
     * Shared editor. alertDialogeConfirmKeys replaces it with a fresh one, and later writes use
     * that replacement.
     */
    SharedPreferences.Editor editor;
    /**
     * Bound only when the drawer opens, from the action view of the first menu item.
     */
    SwitchCompat switchCompat;
    String val_2;
    /**
     * First entry of a new key, kept so the confirm dialogs can compare the second entry with it.
     */
    String newKey;

    /**
     * Has the same value as REQUEST_ENABLE_BT, but the two arrive in different callbacks, so they
     * cannot be confused.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate_unlock_nav);
        bleDeviceName = findViewById(R.id.ble_list_devices);
        btnChangeMasterKey = findViewById(R.id.btnChangeMasterKey);
        btnChangeRegularKey = findViewById(R.id.btnChangeRegularKey);
        imgElsatec = findViewById(R.id.img_elsatec);
        statusText = findViewById(R.id.txtStatus);
        imgUnlock = findViewById(R.id.imgUnlock);
        rssiText = findViewById(R.id.text_rssi);
        prefernces = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        btnUnlockGate = findViewById(R.id.btnUnLockScreen);
        context = getApplicationContext();
        activity = GateLockScreen.this;
        progress = new ProgressDialog(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        editor = prefernces.edit();
        imgUnlock.setOnClickListener(this);
        btnChangeMasterKey.setOnClickListener(this);
        btnChangeRegularKey.setOnClickListener(this);
        btnUnlockGate.setOnClickListener(this);
        imgElsatec.setOnClickListener(this);
        // All four controls start disabled with their disabled drawables. onServicesDiscovered
        // enables them and swaps in the selectors.
        imgUnlock.setEnabled(false);
        imgUnlock.setBackgroundResource(R.drawable.unlock_button_disable);
        btnChangeMasterKey.setEnabled(false);
        btnChangeMasterKey.setBackgroundResource(R.drawable.master_key_disable);
        btnChangeRegularKey.setEnabled(false);
        btnChangeRegularKey.setBackgroundResource(R.drawable.regular_key_disable);
        btnUnlockGate.setEnabled(false);
        btnUnlockGate.setBackgroundResource(R.drawable.regular_enter_disable);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Toggle subclass that also syncs the auto-unlock switch every time the drawer opens.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Read before the listener is attached, so it reflects the stored state rather
                // than any change made below.
                boolean check = prefernces.getBoolean("ischeck", false);
                MenuItem menuItem = navigationView.getMenu().getItem(0);
                View action = MenuItemCompat.getActionView(menuItem);
                // The switch is looked up again on each opening, so the listener below is attached
                // to the current view.
                switchCompat = action.findViewById(R.id.switchButton);
                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked == true) {
                            switchCompat.setChecked(true);
                            editor.putBoolean("ischeck", true);
                            editor.commit();
                        } else if (isChecked == false) {
                            editor.putBoolean("ischeck", false);
                            editor.commit();
                        }
                    }
                });
                // Setting the state after the listener is attached fires it, which commits the
                // same value again; both branches do the same thing.
                if (check == true) {
                    switchCompat.setChecked(check);
                } else if (check == false) {
                    switchCompat.setChecked(check);
                }
            }
        };
        // Registering the toggle lets it animate the hamburger icon. syncState then matches the
        // icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        final BluetoothManager blManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = blManager.getAdapter();
        mHandler = new Handler();
        // The BLE feature check runs only when location permission is already granted. Otherwise
        // the permission is requested and the check is skipped for this launch.
        if (checkPermission()) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "BLE not supported", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            requestPermission();
        }

        // ScanCallback needs API 21. Older devices scan through mLeCallBack, so mScanCall stays
        // null there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCall = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.i("callbackType", String.valueOf(callbackType));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("result", result.toString());
                    }
                    BluetoothDevice btDevice = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btDevice = result.getDevice();
                    }
                    // Only the device with the exact advertised name is connected to. Repeated
                    // advertisements do nothing once ConnectLeDevice has set mGatt.
                    if ("Gate Lock".equals(btDevice.getName())) {
                        ConnectLeDevice(btDevice);
                    } else {
                        // Any other advertiser dismisses the "Connecting..." dialog, so it can
                        // close before the lock is seen.
                        progress.dismiss();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult sr : results) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
    }

    private ScanCallback mScanCall;

    /**
     * true starts a scan after SCAN_PERIOD ms; false stops it at once. On API 21 and above,
     * stopping relies on mLeScanner having been set in onResume.
     */
    public void scanLeDevies(final Boolean isEnable) {
        if (isEnable) {
            if (mHandler != null) {
                // The start runs later on the main thread. If mLeScanner is still null at that
                // point, no scan starts.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            mBluetoothAdapter.startLeScan(mLeCallBack);
                        } else if (mLeScanner != null) {
                            mLeScanner.startScan(filters, settings, mScanCall);
                        }
                    }
                }, SCAN_PERIOD);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeCallBack);
            } else {
                mLeScanner.stopScan(mScanCall);
            }
        }
    }

    /**
     * Legacy scan callback for devices below API 21. It hops to the UI thread before connecting
     * and logs the RSSI of every advertiser.
     */
    private BluetoothAdapter.LeScanCallback mLeCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDev, final int rssi, byte[] scanRecord) {
            GateLockScreen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same name rule as the API 21 callback; other devices are only logged.
                    if ("Gate Lock".equals(bluetoothDev.getName())) {
                        ConnectLeDevice(bluetoothDev);
                    }
                    Log.e("RSSI", String.valueOf(rssi));
                }
            });
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // A missing or disabled adapter triggers the system enable prompt. When that activity
        // returns, onResume runs again and takes the else branch if Bluetooth is now on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent BtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(BtIntent, REQUEST_ENABLE_BT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scanner is fetched on every resume, while the adapter is known to be on.
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode scans most aggressively, so the lock is found quickly while the
                // screen is visible.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<ScanFilter>();
            }
            // Scanning starts before the progress dialog appears. The dialog is dismissed by the
            // scan callback or by onServicesDiscovered.
            scanLeDevies(true);
            progress.setMessage("Connecting...");
            progress.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disconnect drops the link and close releases the client. Nulling the field lets
        // ConnectLeDevice connect again.
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first, and the activity stays.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With a live connection, the client is released and the process ends, so
            // super.onBackPressed is reached only when nothing is connected.
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
                System.exit(0);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops scanning and drops the link. The next onResume scans and
        // reconnects.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevies(false);
            bleDeviceName.setText("Not connected");
            if (mGatt != null) {
                mGatt.disconnect();
                // When the activity is finishing, the process is terminated right after the
                // disconnect request.
                if (isFinishing()) {
                    System.exit(0);
                }
                // Nulling the field lets the next matching scan result open a new connection.
                mGatt = null;
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user refuses to enable Bluetooth, the screen closes; any other result goes to the
        // superclass.
        if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
            scanLeDevies(true);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Connects only when no client exists. autoConnect true lets the system reconnect by itself
     * when the device comes back in range.
     */
    private void ConnectLeDevice(BluetoothDevice bleDevice) {
        if (mGatt == null) {
            mGatt = bleDevice.connectGatt(this, true, gattCallback);
        }

    }

    /**
     * GATT callbacks arrive on a binder thread, so any view or dialog work is posted with
     * runOnUiThread.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /*Callback indicating when GATT client has connected/disconnected from/to a remote
       GATT server.
        */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Discovery is asynchronous, and its result arrives in onServicesDiscovered.
                    gatt.discoverServices();
                    ReDiscover = gatt;

                    // services is assigned only after discovery, so on a first connection this
                    // lookup throws. The exception is caught and logged, and the list is read
                    // again in onServicesDiscovered.
                    try {

                        charList = services.get(2).getCharacteristics();


                    } catch (Exception e) {
                        Log.i("exectopnnn=", e.toString());

                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("gattCallback", "STATE_DISCONNECTED");
                    // On disconnect, every control is disabled again, matching the state set in
                    // onCreate.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bleDeviceName.setText("Disconnected");
                            imgUnlock.setEnabled(false);
                            imgUnlock.setBackgroundResource(R.drawable.unlock_button_disable);
                            btnChangeMasterKey.setEnabled(false);
                            btnChangeMasterKey.setBackgroundResource(R.drawable.master_key_disable);
                            btnChangeRegularKey.setEnabled(false);
                            btnChangeRegularKey.setBackgroundResource(R.drawable.regular_key_disable);
                            btnUnlockGate.setEnabled(false);
                            btnUnlockGate.setBackgroundResource(R.drawable.regular_enter_disable);
                        }
                    });

                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }




        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery fills services and enables the controls. On failure the
            // controls stay disabled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                services = gatt.getServices();
                // Index 2 follows the order returned by getServices, and every charList index used
                // below depends on that order.
                charList = services.get(2).getCharacteristics();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleDeviceName.setText("Connected");
                        btnChangeMasterKey.setEnabled(true);
                        btnChangeRegularKey.setEnabled(true);
                        btnUnlockGate.setEnabled(true);
                        imgUnlock.setEnabled(true);
                        imgUnlock.setBackgroundResource(R.drawable.img_selector);
                        btnChangeMasterKey.setBackgroundResource(R.drawable.button_selector_change_masterkey);
                        btnChangeRegularKey.setBackgroundResource(R.drawable.button_selector_change_regularkey);
                        btnUnlockGate.setBackgroundResource(R.drawable.button_selector_enter_regular);
                        // This local shadows the field of the same name and holds the auto-unlock
                        // preference.
                        boolean isUnlock = prefernces.getBoolean("ischeck", false);
                        if (isUnlock == true) {
                            // Same preparation as tapping the unlock image: nCount 3 lets the
                            // index 1 acknowledgement read status, and call 1 sends that status to
                            // the regular-key branch.
                            nCount = 3;
                            call = 1;
                            progress.setMessage("Loading..!");
                            progress.show();
                            String unlockValue = prefernces.getString(rk_pref_key, null);
                            // The saved regular key is sent only when it exists and is non-empty.
                            // Otherwise the last else reports an invalid key.
                            if (unlockValue != null && !unlockValue.equals("")) {
                                changeRegularKeys(unlockValue);
                            } else if (unlockValue != null && !unlockValue.equals("")) {
                                progress.dismiss();
                                Snackbar.make(findViewById(android.R.id.content), "Error: Invalid key", Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(findViewById(android.R.id.content), "Error: Invalid Regular key", Snackbar.LENGTH_SHORT).show();
                                progress.dismiss();
                            }
                        }
                    }
                });
                // Runs on the callback thread right after the runnable is posted, so it can run
                // before or after the runnable shows its own "Loading" dialog.
                progress.dismiss();

            }
            Log.i("onServicesDiscovered", String.valueOf(services));

        }

        // RSSI readings are ignored.
        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {


        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            Log.i("onCharacteristicRead", byteArrayToHexString(data));
            // The status bytes become hex digits, which are then parsed as a decimal number. A
            // single byte from 0x00 to 0x09 maps to itself: for example, 0x02 becomes "02", which
            // becomes 2.
            keyResponseOne = Integer.parseInt(byteArrayToHexString(data));
            keyResponseTwo = Integer.parseInt(byteArrayToHexString(data));
            // Every branch follows the same pattern: 0 means rejected, 1 or 3 asks for the second
            // key byte, 2 means accepted, and 4 ends the flow. Any other number matches no case,
            // and the progress dialog stays up.
            if (call == 1) {
                switch (keyResponseOne) {
                    case 0:
                        progress.dismiss();
                        Snackbar.make(findViewById(android.R.id.content), "Error: Invalid Regular key", Snackbar.LENGTH_LONG).show();
                        break;
                    // The device accepted the first regular key byte, so the second goes to index
                    // 2. Its write acknowledgement triggers the next status read.
                    case 0x01:
                        charList.get(2).setValue(rk_byte_Value_2);
                        mGatt.writeCharacteristic(charList.get(2));
                        break;
                    case 0x02:
                        // checkButton is set only by the manual key-entry button, so auto-unlock
                        // and the unlock image report "Unlocked" instead.
                        if (checkButton) {
                            Snackbar.make(findViewById(android.R.id.content), "Regular key accepted", Snackbar.LENGTH_LONG).show();
                            progress.dismiss();
                            checkButton = false;

                        } else {
                            Snackbar.make(findViewById(android.R.id.content), "Unlocked", Snackbar.LENGTH_LONG).show();
                            progress.dismiss();
                        }
                        break;
                    case 0x03:
                        charList.get(2).setValue(rk_byte_Value_2);
                        mGatt.writeCharacteristic(charList.get(2));
                        break;
                    case 0x04:
                        // Resetting call to 0 sends later status reads to the master key branch.
                        call = 0;
                        progress.dismiss();
                        break;
                }
            } else if (call == 2) {
                switch (keyResponseTwo) {
                    // A rejected master key during a regular-key change clears all three markers,
                    // abandoning the change.
                    case 0:
                        progress.dismiss();
                        Snackbar.make(findViewById(android.R.id.content), "Error: Invalid Master key", Snackbar.LENGTH_LONG).show();
                        call = 0;
                        nCount = 0;
                        counter = 0;
                        break;
                    case 0x01:
                        // The second master key byte goes to index 5. Its acknowledgement reads
                        // status again.
                        charList.get(5).setValue(mk_byte_value_2);
                        mGatt.writeCharacteristic(charList.get(5));
                        break;
                    case 0x02:
                        // nCount is 1 only after the previous-master-key prompt. In a regular-key
                        // change nCount is 3, so the counter == 2 test decides instead.
                        if (nCount == 1) {
                            // The worker thread only posts to the UI thread, because dialogs must
                            // be created there.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    GateLockScreen.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialougeNew();
                                            // Setting both markers to 3 keeps a later status 2
                                            // from reopening either dialog.
                                            nCount = 3;
                                            counter = 3;
                                        }
                                    });
                                }
                            };
                            thread.start();
                        } else if (counter == 2) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    GateLockScreen.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialougeRk();
                                            counter = 0;
                                            nCount = 0;
                                            // call 1 makes the status reads after the new regular
                                            // key write use the regular-key branch.
                                            call = 1;
                                        }
                                    });
                                }
                            };
                            thread.start();
                        }
                        // Runs whether or not a dialog was opened, since the dialogs show the
                        // progress dialog again when needed.
                        progress.dismiss();
                        break;
                    case 0x03:
                        charList.get(5).setValue(mk_byte_value_2);
                        mGatt.writeCharacteristic(charList.get(5));
                        break;
                    case 0x04:
                        progress.dismiss();
                        call = 0;
                        break;
                }
            } else {
                // Master key flow. It matches the call == 2 branch, except that rejection leaves
                // the markers unchanged and the counter == 2 path does not switch call.
                switch (keyResponseTwo) {
                    case 0:
                        progress.dismiss();
                        Snackbar.make(findViewById(android.R.id.content), "Error: Invalid Master key", Snackbar.LENGTH_LONG).show();
                        break;
                    case 0x01:
                        charList.get(5).setValue(mk_byte_value_2);
                        mGatt.writeCharacteristic(charList.get(5));
                        break;
                    case 0x02:
                        // The previous master key was accepted after alertDialogeOldKeys set
                        // nCount to 1, so the user is asked for the new master key.
                        if (nCount == 1) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    GateLockScreen.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialougeNew();
                                            nCount = 3;
                                            counter = 3;
                                        }
                                    });
                                }
                            };
                            thread.start();
                        } else if (counter == 2) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    GateLockScreen.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialougeRk();
                                            counter = 0;
                                            nCount = 0;
                                        }
                                    });
                                }
                            };
                            thread.start();
                        }
                        progress.dismiss();
                        break;
                    case 0x03:
                        charList.get(5).setValue(mk_byte_value_2);
                        mGatt.writeCharacteristic(charList.get(5));
                        break;
                    case 0x04:
                        progress.dismiss();
                        break;
                }
            }


        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A first master key byte write leads to a status read only when nCount is 0, 1 or 3.
            if (characteristic == charList.get(0)) {
                if (nCount == 0 || nCount == 1 || nCount == 3) {
                    mGatt.readCharacteristic(charList.get(3));
                }
            } else if (characteristic == charList.get(1)) {
                // For nCount 3, 0 or 4, status is read and both markers reset to 0. For example,
                // unlocking sets nCount to 3 and it is 0 after this write.
                if (nCount == 3 || nCount == 0 || nCount == 4) {
                    mGatt.readCharacteristic(charList.get(3));
                    nCount = 0;
                    counter = 0;
                } else if (counter == 1) {
                    charList.get(2).setValue(value);
                    mGatt.writeCharacteristic(charList.get(2));
                    progress.dismiss();
                }
            } else if (characteristic == charList.get(5)) {
                mGatt.readCharacteristic(charList.get(3));
            } else if (characteristic == charList.get(4)) {
                if (counter != 0) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            GateLockScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialougeMkFRG();
                                }
                            });
                        }
                    };
                    thread.start();
                } else {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            GateLockScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialogeOldKeys();
                                    // Marks that the previous master key is being entered, so a
                                    // later status 2 opens alertDialougeNew.
                                    nCount = 1;
                                }
                            });
                        }
                    };
                    thread.start();
                }

            } else if (characteristic == charList.get(2)) {
                mGatt.readCharacteristic(charList.get(3));
            }
        }
    };

    /**
     * Needs at least four leading decimal digits; anything else makes parseInt or substring throw.
     * For example, "1234" gives 12 (0x0C) and 34 (0x22). Only the first byte is sent here.
     */
    public void writeMasterKey(String strgMastr) {
        String val = strgMastr.substring(0, 2);
        String val_2 = strgMastr.substring(2, 4);
        int val_mk = Integer.parseInt(val);
        int val_mk2 = Integer.parseInt(val_2);
        mk_byte_value = new byte[1];
        mk_byte_value_2 = new byte[1];
        // Masking keeps the low eight bits; a two-digit decimal value is at most 99, so nothing is
        // lost.
        mk_byte_value[0] = (byte) (val_mk & 0xff);
        mk_byte_value_2[0] = (byte) (val_mk2 & 0xff);
        charList.get(0).setValue(mk_byte_value);
        mGatt.writeCharacteristic(charList.get(0));
    }

    /**
     * Writes command byte 0x0A to index 4. The acknowledgement opens the previous-master-key or
     * master-check dialog, depending on counter.
     */
    public void writeChangeKeyForMK() {
        if (services != null) {
            value = new byte[1];
            value[0] = 0x0A;

            charList.get(4).setValue(value);
            mGatt.writeCharacteristic(charList.get(4));
        } else {
            Toast.makeText(context, "Wait for services", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as writeChangeKeyForMK, but writes command byte 0x14.
     */
    public void writeChangeKeyForRK() {
        if (services != null) {
            value = new byte[1];
            value[0] = 0x14;
            charList.get(4).setValue(value);
            mGatt.writeCharacteristic(charList.get(4));
        } else {
            Toast.makeText(context, "Wait for services", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes the key the same way as writeMasterKey, but first checks that services were
     * discovered.
     */
    public void changeMasterKey(String key) {
        if (services != null) {
            String val = key.substring(0, 2);
            String val_2 = key.substring(2, 4);
            int val_mk = Integer.parseInt(val);
            int val_mk2 = Integer.parseInt(val_2);
            mk_byte_value = new byte[1];
            mk_byte_value_2 = new byte[1];
            mk_byte_value[0] = (byte) (val_mk & 0xff);
            mk_byte_value_2[0] = (byte) (val_mk2 & 0xff);
            charList.get(0).setValue(mk_byte_value);
            mGatt.writeCharacteristic(charList.get(0));
        } else {
            Toast.makeText(context, "Wait for services", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same four-digit, two-byte encoding, for example "0507" gives bytes 5 and 7. The first byte
     * goes to index 1, and the second waits in rk_byte_Value_2 for status 1 or 3.
     */
    public void changeRegularKeys(String strg) {
        if (services != null) {
            String val = strg.substring(0, 2);
            val_2 = strg.substring(2, 4);
            int val_rk = Integer.parseInt(val);
            int val_rk2 = Integer.parseInt(val_2);
            rk_byte_Value = new byte[1];
            rk_byte_Value_2 = new byte[1];

            rk_byte_Value[0] = (byte) (val_rk & 0xff);
            rk_byte_Value_2[0] = (byte) (val_rk2 & 0xff);
            charList.get(1).setValue(rk_byte_Value);
            mGatt.writeCharacteristic(charList.get(1));
        } else {
            // Callers show the progress dialog before calling, so the failure path dismisses it.
            progress.dismiss();
            Snackbar.make(findViewById(android.R.id.content), "Error: Device Not Found.", Snackbar.LENGTH_SHORT).show();
        }
    }




    /**
     * Enables or disables notifications for one characteristic. It sets the local flag and writes
     * the matching value to the client configuration descriptor.
     */
    public boolean setCharacteristicNotification(UUID mService, UUID mCharac, boolean enable) {

        BluetoothGattCharacteristic characteristic = mGatt.getService(mService).getCharacteristic(mCharac);
        mGatt.setCharacteristicNotification(characteristic, enable);
        // 0x2902 is the standard Client Characteristic Configuration descriptor in the Bluetooth
        // GATT specification.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{0x00, 0x00});
        // Returns whether the descriptor write was started, not whether the device accepted it.
        return mGatt.writeDescriptor(descriptor);

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        menuID = item.getItemId();
        // Reattaches the same persisting listener to the switch bound when the drawer opened.
        if (menuID == R.id.nav_auto_unlock) {
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        switchCompat.setChecked(true);
                        editor.putBoolean("ischeck", true);
                        editor.commit();
                    } else if (isChecked == false) {
                        editor.putBoolean("ischeck", false);
                        editor.commit();
                    }
                }
            });
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled and selected.
        return true;
    }

    /**
     * Two lowercase hex digits per byte. For example, {0x02} gives "02", and {0x0A, 0xFF} gives
     * "0aff".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (byte b : bytes) {
            int val = b & 0xFF;
            // Pads values below 16 so every byte has exactly two characters.
            if (val < 16) {
                buffer.append("0");
            }
            buffer.append(Integer.toHexString(val));
        }
        return buffer.toString();
    }

    /**
     * Reports whether fine location permission is already granted; onCreate uses it to decide
     * whether to ask.
     */
    private boolean checkPermission() {

        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);


        if (result == PackageManager.PERMISSION_GRANTED) {

            return true;

        } else {

            return false;

        }

    }

    private void requestPermission() {

        // When the system says a rationale should be shown, only the message appears and no
        // request is made on this call.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

            Snackbar.make(findViewById(android.R.id.content), "GPS permission allows us to access location data. Please allow in App Settings for additional functionality.", Snackbar.LENGTH_LONG).show();

        } else {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);

        }

    }

    // This function is called when user accept or decline the permission.
    // Request Code is used to check which permission called this function.
    // This request code is provided when user is prompt for permission.

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_CODE:

                // An empty result array, which happens when the request is interrupted, is treated
                // as a denial. Either way only a message is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Snackbar.make(findViewById(android.R.id.content), "Permission Granted, Now you can access location data", Snackbar.LENGTH_LONG).show();

                } else {

                    Snackbar.make(findViewById(android.R.id.content), "Permission Denied, You cannot access location data..!", Snackbar.LENGTH_LONG).show();

                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_elsatec:
                // Opens a fixed web page in a browser.
                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                webIntent.setData(Uri.parse("http://gatelock.example/"));
                startActivity(webIntent);
                break;
            case R.id.imgUnlock:
                // Same preparation and key lookup as auto-unlock in onServicesDiscovered, using
                // the saved regular key.
                nCount = 3;
                call = 1;
                progress.setMessage("Loading..!");
                progress.show();
                String unlockValue = prefernces.getString(rk_pref_key, null);
                if (unlockValue != null && !unlockValue.equals("")) {
                    changeRegularKeys(unlockValue);
                } else if (unlockValue != null && !unlockValue.equals("")) {
                    progress.dismiss();
                    Snackbar.make(findViewById(android.R.id.content), "Error: Invalid key", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Error: Invalid Regular key", Snackbar.LENGTH_SHORT).show();
                    progress.dismiss();
                }
                break;
            case R.id.btnUnLockScreen:
                nCount = 3;
                call = 1;
                // The dialog does not block, so checkButton is set before the user can press Done
                // and is ready when the status 2 answer arrives.
                alertDialougeUnlockGate();
                checkButton = true;
                break;
            case R.id.btnChangeRegularKey:
                // Markers are set before the command write so its acknowledgement opens the master
                // key check. counter 2 later selects the new-regular-key prompt, and call 2
                // selects the branch for reading status.
                nCount = 3;
                counter = 2;
                call = 2;
                writeChangeKeyForRK();
                break;
            case R.id.btnChangeMasterKey:
                // counter is left as it is, so a non-zero value from an unfinished flow sends this
                // acknowledgement to the master key check. call is read only after the user
                // answers a dialog, so setting it after the write is early enough.
                writeChangeKeyForMK();
                call = 0;
                break;
        }
    }
    /**
     * First entry of a new master key. Only exactly four characters are accepted; then newKey is
     * kept and the confirm dialog opens. Otherwise an error dialog reopens this one.
     */
    public void alertDialougeNew() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Enter New Master Key below");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals("")) && ((inputkey.getText().toString()).length() == 4)) {
                    newKey = etKey;
                    dialogInterface.dismiss();
                    alertDialogeConfirmKeys();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(GateLockScreen.this);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Key must be at least 4 characters long");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialougeNew();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling only reports it and does not reset call, nCount or counter.
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();
            }
        });
        AlertDialog b = alert.create();
        b.show();
    }

    /**
     * First entry of a new regular key, with the same four-character rule. A valid key is kept in
     * newKey and the confirm dialog opens.
     */
    public void alertDialougeRk() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Enter New Regular Key");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals("")) && ((inputkey.getText().toString()).length() == 4)) {
                    newKey = etKey;
                    alertDialougeRKFUL();
                    dialogInterface.dismiss();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(GateLockScreen.this);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Key must be at least 4 characters long");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialougeRk();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();
                // Also dismisses the progress dialog left from the master key check.
                progress.dismiss();
            }
        });
        AlertDialog b = alert.create();
        b.show();
    }
    /**
     * Asks for the current master key and compares it with the one saved in preferences. Only a
     * match is sent to the device through changeMasterKey.
     */
    public void alertDialougeMkFRG() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Enter Master Key");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals("")) && ((inputkey.getText().toString()).length() == 4)) {
                    String confirmkey = prefernces.getString(mk_pref_key, "null");
                    if (etKey.equals(confirmkey)) {
                        progress.setMessage("Loading..!");
                        progress.show();
                        changeMasterKey(etKey);
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "Error: Invalid Master key", Snackbar.LENGTH_SHORT).show();
                        // A mismatch, short input or cancel resets call and counter to 0, ending
                        // the regular-key change.
                        call = 0;
                        counter = 0;
                    }
                    dialogInterface.dismiss();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Error: Key must be at least 4 characters long", Snackbar.LENGTH_LONG).show();
                    call = 0;
                    counter = 0;
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();
                call = 0;
                counter = 0;
            }
        });
        AlertDialog b = alert.create();
        b.show();
    }

    /**
     * Confirms a new regular key against newKey, without a length check. On a match the key is
     * saved and sent.
     */
    public void alertDialougeRKFUL() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Confirm New Regular Key");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals(""))) {
                    if (etKey.equals(newKey)) {
                        // The key is saved before the device answers, so the saved value changes
                        // even if the device later rejects it.
                        editor.putString(rk_pref_key, etKey);
                        editor.commit();
                        progress.setMessage("Loading..!");
                        progress.show();
                        changeRegularKeys(etKey);
                        // This message appears as soon as the write starts, before any status is
                        // read.
                        Snackbar.make(findViewById(android.R.id.content), "Regular key changed", Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "New Regular keys don't match", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "New Regular key don't match", Snackbar.LENGTH_LONG).show();
                    progress.dismiss();
                    dialogInterface.dismiss();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();
            }
        });
        AlertDialog b = alert.create();
        b.show();

    }

    /**
     * The previous master key is not compared with the saved one; it is sent directly, and the
     * device's status answer decides.
     */
    public void alertDialogeOldKeys() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Enter Previous Master Key");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals("")) && ((inputkey.getText().toString()).length() == 4)) {
                    progress.setMessage("Loading..!");
                    progress.show();
                    writeMasterKey(etKey);
                    dialogInterface.dismiss();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Error: Key must be at least 4 characters long", Snackbar.LENGTH_LONG).show();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(GateLockScreen.this);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Key must be at least 4 characters long");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogeOldKeys();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();

            }
        });
        AlertDialog b = alert.create();
        b.show();
    }

    /**
     * Confirms a new master key against newKey. On a match it is saved, sent, and all markers
     * reset to 0.
     */
    public void alertDialogeConfirmKeys() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Confirm New Master Key");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals(""))) {
                    if (etKey.equals(newKey)) {
                        editor = prefernces.edit();
                        editor.putString(mk_pref_key, etKey);
                        editor.commit();
                        changeMasterKey(etKey);
                        progress.setMessage("Loading..!");
                        progress.show();
                        Snackbar.make(findViewById(android.R.id.content), "Master key changed", Snackbar.LENGTH_LONG).show();
                        // With call 0 the status reads use the master branch. With nCount and
                        // counter at 0, a status 2 opens no further dialog.
                        call = 0;
                        nCount = 0;
                        counter = 0;
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "New Master keys don't match", Snackbar.LENGTH_LONG).show();
                        call = 0;
                        nCount = 0;
                        counter = 0;
                    }
                } else {
                    dialogInterface.dismiss();
                    Snackbar.make(findViewById(android.R.id.content), "New Master key don't match", Snackbar.LENGTH_LONG).show();
                    call = 0;
                    nCount = 0;
                    counter = 0;
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();
            }
        });
        AlertDialog b = alert.create();
        b.show();
    }

    /**
     * Manual unlock. The entered four-character key is saved as the regular key before sending, so
     * the unlock image and auto-unlock reuse it later.
     */
    public void alertDialougeUnlockGate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_layout, null);
        alert.setView(view);
        final EditText inputkey = view.findViewById(R.id.input_key);
        final TextView textMsg = view.findViewById(R.id.hintText);
        textMsg.setText("Enter Regular Key");
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String etKey = inputkey.getText().toString();
                if (!(etKey.equals("")) && ((inputkey.getText().toString()).length() == 4)) {
                    editor.putString(rk_pref_key, etKey);
                    editor.commit();
                    progress.setMessage("Loading..!");
                    progress.show();
                    changeRegularKeys(etKey);
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Error: Key must be at least 4 characters long", Snackbar.LENGTH_LONG).show();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(GateLockScreen.this);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Key must be at least 4 characters long");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialougeUnlockGate();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialogInterface.dismiss();
            }
        });
        AlertDialog b = alert.create();
        b.show();
    }
}
