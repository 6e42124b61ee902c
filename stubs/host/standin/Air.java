/*
 * Stand-in for the radio between the phone and the devices: every second each device on the air
 * advertises to the scans that are running.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Air {
    public static final long INTERVAL = 1000;

    private final List<Device> devices = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            advertiseNow();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Air(Device... onAir) {
        for (Device device : onAir)
            put(device);
        handler.post(advertise);
    }

    public void put(Device device) {
        devices.add(device);
        devices.addAll(device.companions());
    }

    public void advertiseNow() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled())
            return;
        // Every running scan gets every device on the air with no filter applied, unlike Android,
        // which reports only results matching a scan's filters.
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            for (Device device : new ArrayList<>(devices)) {
                if (device.onAir)
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.scanResult());
            }
        }
    }
}
