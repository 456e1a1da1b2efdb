package com.dradelor.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test side: a paired printer of Robolectric's Bluetooth shadow. Each connection gets a socket of
 * its own (the stock shadow shares one, closed after the first print), and what reaches it is read.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinter extends ShadowBluetoothDevice {
    private static final List<ByteArrayOutputStream> jobs = new ArrayList<>();
    private static final List<Thread> readers = new ArrayList<>();
    static UUID lastUuid;
    /** When set, the next connection fails. */
    static boolean failNextConnection;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        lastUuid = uuid;
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (failNextConnection) {
            failNextConnection = false;
            socket.close(); // connect() then throws
            return socket;
        }
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        InputStream sink = shadow.getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] chunk = new byte[4096];
            try {
                for (int n; (n = sink.read(chunk)) > 0; ) {
                    synchronized (job) { job.write(chunk, 0, n); }
                }
            } catch (IOException ended) { /* the printer hung up */ }
        });
        reader.setDaemon(true);
        reader.start();
        synchronized (jobs) { jobs.add(job); readers.add(reader); }
        return socket;
    }

    static void clear() {
        synchronized (jobs) { jobs.clear(); readers.clear(); }
        lastUuid = null;
        failNextConnection = false;
    }

    /** The bytes of each print so far, once its connection has closed. */
    static List<byte[]> prints() {
        List<byte[]> out = new ArrayList<>();
        synchronized (jobs) {
            for (int i = 0; i < jobs.size(); i++) {
                if (readers.get(i).isAlive()) continue;
                synchronized (jobs.get(i)) { out.add(jobs.get(i).toByteArray()); }
            }
        }
        return out;
    }
}
