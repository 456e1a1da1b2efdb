package com.dradelor.printer.print;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sends raw ESC/POS bytes to a Bluetooth thermal printer over RFCOMM.
 *
 * <p>Closing the socket right after the last write can cut off the tail of the
 * job. So after flushing we estimate how long the printer needs to take the
 * bytes and sleep that long before closing.
 */
public class BluetoothPrinter {

    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Assumed rate at which the printer takes bytes; deliberately conservative.
    private static final long DRAIN_BYTES_PER_SECOND = 2000;
    private static final long MIN_DRAIN_MS = 500;
    private static final long MAX_DRAIN_MS = 15000;

    /**
     * Writes the bytes to print to the printer's stream.
     */
    public interface StreamWriter {
        void write(OutputStream os) throws Exception;
    }

    private final BluetoothDevice device;

    /**
     * @param device the printer to connect to
     */
    public BluetoothPrinter(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Connects to the Bluetooth printer and sends the bytes from the callback.
     * Blocks the thread while communicating with the printer.
     *
     * @param writer Callback that writes the bytes to print
     * @throws Exception On connection or print error
     */
    public void printWith(StreamWriter writer) throws Exception {
        BluetoothSocket socket = null;
        OutputStream baseOut = null;
        CountingOutputStream countedOut = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
            socket.connect();

            baseOut = socket.getOutputStream();
            countedOut = new CountingOutputStream(baseOut);

            writer.write(countedOut);
            countedOut.flush();

            drain(countedOut.written());
        } finally {
            if (countedOut != null) try { countedOut.close(); } catch (Exception ignored) {}
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Give the printer time to consume what we sent before we cut the link.
     */
    private static void drain(long bytesWritten) throws InterruptedException {
        long ms = Math.min(
                bytesWritten * 1000 / DRAIN_BYTES_PER_SECOND + MIN_DRAIN_MS,
                MAX_DRAIN_MS
        );
        Thread.sleep(ms);
    }

    private static final class CountingOutputStream extends OutputStream {
        private final OutputStream inner;
        private long written = 0;

        CountingOutputStream(OutputStream inner) {
            this.inner = inner;
        }

        long written() {
            return written;
        }

        @Override
        public void write(int b) throws IOException {
            inner.write(b);
            written++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            inner.write(b, off, len);
            written += len;
        }

        @Override
        public void flush() throws IOException {
            inner.flush();
        }

        @Override
        public void close() throws IOException {
            inner.close();
        }
    }
}
