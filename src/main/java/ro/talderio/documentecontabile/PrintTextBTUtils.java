/*
 * Connects to a bonded Bluetooth printer over an RFCOMM socket and writes text to it. The calls
 * must come in the order findBT, openBT, sendData, closeBT: openBT needs the device that findBT
 * sets, and sendData and closeBT need the stream that openBT opens.
 */
package ro.talderio.documentecontabile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

// tiparirea unui text pe o imprimanta Bluetooth asociata, prin profilul de port serial (SPP)
public class PrintTextBTUtils {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    public BluetoothDevice mmDevice;
    public BluetoothSocket mmSocket;
    private OutputStream mmOutputStream;

    public PrintTextBTUtils(Context context) {
        this.context = context;
    }

    // cauta imprimanta cu adresa data printre dispozitivele asociate
    public void findBT(String adresa) {
        // On a device with no Bluetooth adapter, mmDevice is left as it was.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) return;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Addresses are compared ignoring case; when nothing matches, mmDevice keeps its
            // earlier value, which is null at first.
            if (device.getAddress().equalsIgnoreCase(adresa)) mmDevice = device;
        }
    }

    public void openBT() throws IOException {
        BluetoothSocket socket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        // connect blocks until it connects or throws IOException; mmSocket is set only after it
        // succeeds.
        socket.connect();
        mmOutputStream = socket.getOutputStream();
        mmSocket = socket;
    }

    public void sendData(String text) throws IOException {
        // getBytes encodes with the platform default charset.
        mmOutputStream.write(text.getBytes());
        mmOutputStream.flush();
    }

    public void closeBT() throws IOException {
        mmOutputStream.close();
        mmSocket.close();
    }
}
