/*
 * Keeps one socket connection to the IP barcode reader and turns each line it sends into a code.
 * open() reads host:port from the config and starts a worker thread that connects with a
 * five-second timeout, reads UTF-8 lines and passes each trimmed, non-blank one to
 * BarcodeManager.onBarcodeRead. mSocket and mReader are shared between callers and the worker
 * under the instance lock. close() closes the socket, which ends the worker's blocking read, and
 * the worker then clears the fields only if they still hold its own socket.
 */
package com.belsaro.mdc.android.support.barcode.ipbarcode;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.support.barcode.BarcodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The reader reached over IP: while open, a worker thread keeps a connection to the configured
 * host:port and takes each line the reader sends as a code.
 */
public class IpBarcodeManager {
    public static final String TAG = "IP_BARCODE_MANAGER";

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private static IpBarcodeManager instance = null;

    private Socket mSocket = null;
    private Thread mReader = null;

    private IpBarcodeManager() {
    }

    public static synchronized IpBarcodeManager getInstance() {
        if (instance == null) {
            instance = new IpBarcodeManager();
        }
        return instance;
    }

    /** Does nothing while already open; a reader that can't be reached is logged and stays closed */
    public synchronized void open() {
        if (mReader != null) {
            return;
        }
        String address = StringUtils.trim(AppConfig.getInstance().getStringValue(BarcodeManager.CONFIG_BARCODE_IP));
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? NumberUtils.toInt(address.substring(colon + 1)) : 0;
        BarcodeManager.trackResumedActivity();
        Socket socket = new Socket();
        // Stored before the thread starts, so close() can close the socket even while connect() is
        // still pending.
        mSocket = socket;
        mReader = new Thread(() -> read(socket, host, port), "ip-barcode");
        mReader.start();
    }

    private void read(Socket socket, String host, int port) {
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            Logger.d(TAG, "connected to {}:{}", host, port);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    BarcodeManager.onBarcodeRead(line.trim());
                }
            }
        } catch (IOException e) {
            Logger.w(TAG, "reader {}:{} closed: {}", host, port, e.getMessage());
        } finally {
            synchronized (this) {
                // A later open() may already have installed a new socket; this check keeps the
                // ending worker from clearing it.
                if (mSocket == socket) {
                    mSocket = null;
                    mReader = null;
                }
            }
        }
    }

    public synchronized void close() {
        if (mSocket != null) {
            try {
                // Closing the socket makes the worker's connect or readLine throw, which ends its
                // loop.
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
            mReader = null;
        }
    }
}
