/*
 * Stand-in for the Gate Lock, a BLE device, under Robolectric (the app's Android host here); not
 * part of the app. It advertises into the app's running scan, connects when the app calls
 * connectGatt, and computes each answer from what the app writes and the keys it keeps.
 * Robolectric's shadows call the app back inside the app's own call; this lock hands every
 * callback to the main looper, so that it reaches the app later, as on a phone.
 */
package gatelock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GateLock {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID ANSWER = characteristicUuid(3);
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // the lock's characteristics, by their index in its service
    private static final int MASTER_FIRST = 0, REGULAR_FIRST = 1, REGULAR_SECOND = 2,
            ANSWER_INDEX = 3, COMMAND = 4, MASTER_SECOND = 5;
    private static final byte REFUSED = 0, FIRST_RIGHT = 1, KEY_RIGHT = 2, NEW_FIRST_TAKEN = 3,
            NEW_KEY_STORED = 4;
    private static final byte CHANGE_MASTER = 0x0A, CHANGE_REGULAR = 0x14;

    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    private final Handler later = new Handler(Looper.getMainLooper());
    private byte[] masterKey;
    private byte[] regularKey;
    private byte command;
    private boolean masterProven;
    private int pendingFirst = -1;
    private byte firstByte;
    private int openings;
    private int links;
    private boolean notifying;
    private ShadowBluetoothGatt link;

    /** Keys are 4 digits, sent by the app as two bytes: "1234" -> 12, 34. */
    public GateLock(String address, String name, String masterKey, String regularKey) {
        this.address = address;
        this.masterKey = keyBytes(masterKey);
        this.regularKey = keyBytes(regularKey);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        services.add(new Service(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 1));
        services.add(new Service(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"), 2));
        BluetoothGattService lock = new Service(SERVICE, 3);
        services.add(lock);
        for (int i = 0; i <= MASTER_SECOND; i++) {
            boolean answer = i == ANSWER_INDEX;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristicUuid(i),
                    answer ? BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            : BluetoothGattCharacteristic.PROPERTY_WRITE,
                    answer ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (answer) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            lock.addCharacteristic(c);
            characteristics.add(c);
        }
    }

    /** Reports this lock to each scan that the app has running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The lock ends the link, as when it goes out of range. */
    public void drop() {
        link.notifyDisconnection(address);
    }

    public boolean connected() {
        return link != null && link.isConnected();
    }

    /** How often the lock has opened for its regular key. */
    public int openings() {
        return openings;
    }

    /** How often the app has opened a connection to the lock. */
    public int links() {
        return links;
    }

    /** Whether the app has turned on notifications of the answer characteristic. */
    public boolean notifying() {
        return notifying;
    }

    private void connect(BluetoothGatt gatt) {
        link = shadowOf(gatt);
        links++;
        link.setGattCallback(new Deferred(link.getGattCallback()));
        for (BluetoothGattService service : services) {
            link.addDiscoverableService(service);
        }
        link.allowCharacteristicNotification(characteristics.get(ANSWER_INDEX));
        link.notifyConnection(address);
    }

    /** What the lock does with a byte that the app wrote to one of its characteristics. */
    private void receive(BluetoothGattCharacteristic written) {
        int index = characteristics.indexOf(written);
        byte value = written.getValue()[0];
        if (index == COMMAND) {
            command = value;
            masterProven = false;
            pendingFirst = -1;
            return;
        }
        boolean master = index == MASTER_FIRST || index == MASTER_SECOND;
        boolean newKey = masterProven && command == (master ? CHANGE_MASTER : CHANGE_REGULAR);
        byte[] key = master ? masterKey : regularKey;
        if (index == MASTER_FIRST || index == REGULAR_FIRST) {
            pendingFirst = newKey || value == key[0] ? index : -1;
            firstByte = value;
            answer(newKey ? NEW_FIRST_TAKEN : pendingFirst == index ? FIRST_RIGHT : REFUSED);
            return;
        }
        boolean firstTaken = pendingFirst == (master ? MASTER_FIRST : REGULAR_FIRST);
        pendingFirst = -1;
        if (firstTaken && newKey) {
            if (master) {
                masterKey = new byte[]{firstByte, value};
            } else {
                regularKey = new byte[]{firstByte, value};
            }
            command = 0;
            masterProven = false;
            answer(NEW_KEY_STORED);
        } else if (firstTaken && value == key[1]) {
            if (master) {
                masterProven = command != 0;
            } else {
                openings++;
            }
            answer(KEY_RIGHT);
        } else {
            answer(REFUSED);
        }
    }

    private void answer(byte answer) {
        characteristics.get(ANSWER_INDEX).setValue(new byte[]{answer});
    }

    private static byte[] keyBytes(String key) {
        return new byte[]{(byte) Integer.parseInt(key.substring(0, 2)), (byte) Integer.parseInt(key.substring(2, 4))};
    }

    private static UUID characteristicUuid(int index) {
        return UUID.fromString(String.format("0000fff%d-0000-1000-8000-00805f9b34fb", index + 1));
    }

    /** Robolectric keeps discovered services in a hash set: hashed by handle, they list in handle order, as on a phone. */
    private static final class Service extends BluetoothGattService {
        private final int handle;

        Service(UUID uuid, int handle) {
            super(uuid, SERVICE_TYPE_PRIMARY);
            this.handle = handle;
        }

        @Override
        public int hashCode() {
            return handle;
        }
    }

    /** Takes the shadow's calls inside the app's own call, acts as the lock, and calls the app back later. */
    private final class Deferred extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Deferred(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            receive(characteristic);
            later.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    }
}
