// Stand-in for the Bluetooth printers: each becomes a paired device on Robolectric's Bluetooth shadows,
// which, as a real device, makes a new socket, knowing its device, for each connection; every byte that
// the app writes to a connected printer's socket is kept, in order, and so are the sockets, to tell which
// are still connected. robolectric.properties registers its shadow, Device.
package gmobile.ekgis.hadawa.chiso;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public class Printer {
    // the printers paired last: the sockets of their connections write into its bytes
    private static Printer paired;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<BluetoothSocket> sockets = new ArrayList<>();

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
        paired = new Printer();
        return paired;
    }

    /** All the bytes received so far. */
    public byte[] received() {
        return received.toByteArray();
    }

    /** How many of the sockets that the app has made to the printers are still connected. */
    public long connected() {
        return sockets.stream().filter(BluetoothSocket::isConnected).count();
    }

    /** A paired device: each connection gets a socket of its own, whose output goes to the printer. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            reset(); // Robolectric keeps one socket for every device: drop the last connection's
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ReflectionHelpers.setField(socket, "mDevice", device); // as a real socket, it knows its device
            shadowOf(socket).setOutputStream(paired.new Connection());
            paired.sockets.add(socket);
            return socket;
        }
    }

    // The output of one connection: what the app writes goes straight into the bytes, until it is closed.
    private class Connection extends PipedOutputStream {
        private boolean closed;

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            received.write(b, off, len);
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
