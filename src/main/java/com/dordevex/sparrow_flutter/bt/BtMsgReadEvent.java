/*
 * Holds a byte buffer, its valid length, and the text decoded from that prefix.
 */
package com.dordevex.sparrow_flutter.bt;

public class BtMsgReadEvent {

    public BtMsgReadEvent(int bytes, byte[] buffer) {
        this.buffer = buffer;
        this.bytes = bytes;
        // Decodes with the platform default charset; a count larger than the buffer throws.
        message = new String(buffer, 0, bytes);
    }
    public String message;
    public int bytes;
    public byte[] buffer;

}
