// Stand-in for the Bluetooth printers: each becomes a paired device on Robolectric's Bluetooth shadows,
// and every byte that the app writes to a connected printer's socket is kept, in order.
package gmobile.ekgis.hadawa.chiso;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Printer {
    /** Serial Port Profile, the service a serial printer is reached through. */
    public static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private InputStream sink;

    /** Pairs the printers, a JSON array of {"address", "name"}; call it after the app has its permissions. */
    public static Printer pair(JSONArray printers) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; printers != null && i < printers.length(); i++) {
            JSONObject printer = printers.getJSONObject(i);
            BluetoothDevice device = adapter.getRemoteDevice(printer.getString("address"));
            shadowOf(device).setName(printer.getString("name"));
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        Printer printer = new Printer();
        if (!devices.isEmpty()) {
            // Robolectric hands every device the same RFCOMM socket: listen on its output
            printer.sink = shadowOf(devices.iterator().next().createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink();
            Thread drain = new Thread(printer::drain, "printer");
            drain.setDaemon(true);
            drain.start();
        }
        return printer;
    }

    // The socket's output is a pipe that holds 1 KiB: it is read while the app writes.
    // Reading and keeping happen under the pipe's lock, which read() gives up only while it waits for data.
    private void drain() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                synchronized (sink) {
                    int n = sink.read(buffer);
                    if (n < 0) {
                        return;
                    }
                    received.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // the app has gone
        }
    }

    /** All the bytes received so far, once what was written has been read. */
    public byte[] received() throws Exception {
        while (sink != null) {
            synchronized (sink) {
                if (sink.available() == 0) {
                    break;
                }
            }
            Thread.sleep(5);
        }
        return received.toByteArray();
    }
}
