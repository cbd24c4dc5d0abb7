/*
 * Reads codes from a KDC scanner paired over Bluetooth. The enum's single constant serves as the
 * process-wide instance, and its lock guards mSocket for both connect() and the worker. connect()
 * takes the first bonded device whose name starts with "KDC", opens an RFCOMM socket to it and
 * starts a worker thread. That thread connects, passes each trimmed, non-blank UTF-8 line to
 * BarcodeManager.onBarcodeRead, and clears mSocket when the stream ends or fails, so the next
 * connect() tries again.
 */
package com.belsaro.mdc.android.support.barcode.kdcbarcode;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.support.barcode.BarcodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The KDC scanner: a Bluetooth device, paired with the phone, that sends each code as a line over
 * the serial port profile. connect() reaches the first paired device whose name starts with
 * "KDC" on a worker thread and takes each line as a code.
 */
public enum KdcBarcodeManager {
    INSTANCE;

    public static final String TAG = "KDC_BARCODE_MANAGER";

    /**
     * The standard Serial Port Profile UUID, which the scanner's serial service answers on.
     */
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String DEVICE_NAME_PREFIX = "KDC";

    private BluetoothSocket mSocket = null;

    /** Does nothing while connected; without Bluetooth or a paired KDC scanner it is logged */
    @SuppressLint("MissingPermission")
    public synchronized void connect() {
        // A socket is also set while its worker is still connecting, so a second call during that
        // time returns here.
        if (mSocket != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Logger.w(TAG, "connect: Bluetooth is off");
            return;
        }
        // The first match in the order the bonded set yields is used.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.startsWith(DEVICE_NAME_PREFIX)) {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                    mSocket = socket;
                    BarcodeManager.trackResumedActivity();
                    new Thread(() -> read(socket, name), "kdc-barcode").start();
                } catch (IOException | SecurityException e) {
                    Logger.e(TAG, e, "connect {}", name);
                }
                // Returns after the first matching device even when its socket couldn't be
                // created, so any other KDC device is not tried.
                return;
            }
        }
        Logger.w(TAG, "connect: no paired KDC scanner");
    }

    @SuppressLint("MissingPermission")
    private void read(BluetoothSocket socket, String name) {
        try {
            // connect() blocks until the link is up or fails, which is why it runs on the worker
            // and not in connect().
            socket.connect();
            Logger.d(TAG, "connected to {}", name);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    BarcodeManager.onBarcodeRead(line.trim());
                }
            }
        } catch (IOException | SecurityException e) {
            Logger.w(TAG, "scanner {} closed: {}", name, e.getMessage());
        } finally {
            synchronized (this) {
                // Only clears the field if it still holds this worker's socket.
                if (mSocket == socket) {
                    mSocket = null;
                }
            }
        }
    }
}
