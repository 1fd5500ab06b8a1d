/*
 * Decodes incoming WebSocket frames with a five-state parser and encodes outgoing binary and close
 * frames. read walks the state field through first byte, second byte, optional extended length,
 * optional mask key and payload; handlePayload then dispatches to the SocketSession's listener and
 * parsing restarts at state 0. Fragmented text or binary messages collect in fragmentBuffer until
 * the final continuation frame. buildFrame writes every outgoing frame with FIN set, masked with a
 * fresh random key while maskOutgoing is true. Parse errors are exceptions rethrown unchecked
 * through sneakyThrow.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Parses and builds WebSocket frames
 *
 */
public class WebSocketFrameCodec{
    // XOR-encoded string table
    private static final String[] STRINGS = decodeStrings(new String[]{"", "", "", "", "", "", "", "", "", ""});
    /**
     * The WebSocket opcodes accepted: continuation, text, binary, close, ping and pong; any other
     * low nibble in the first byte is rejected.
     */
    static final private List<Integer> validOpcodes = Arrays.asList(0, 1, 2, 8, 9, 10);
    /**
     * Only these may arrive without FIN; close, ping and pong must be single frames.
     */
    static final private List<Integer> dataOpcodes = Arrays.asList(0, 1, 2);
    /**
     * The WebSocket protocol requires client-to-server frames to be masked; while this is true,
     * buildFrame reserves four header bytes for a key and masks the body.
     */
    private boolean maskOutgoing = true;

    private SocketSession handler;
    /**
     * Parser position for read: 0 first byte, 1 second byte, 2 extended length, 3 mask key, 4
     * payload.
     */
    private int state;
    private boolean fin;
    private int opcode;
    private boolean masked;
    /**
     * Size of the incoming frame's payload, from the 7-bit field or, when that is 126 or 127, from
     * the extended length.
     */
    private int payloadLength;
    private int extendedLengthSize;
    private byte[] maskKey = new byte[0];
    private byte[] payload = new byte[0];
    private boolean closed= false;

    /**
     * Data of an open fragmented message; continuationOpcode records whether it began as text (1)
     * or binary (2), with 0 meaning none is open.
     */
    private ByteArrayOutputStream fragmentBuffer = new ByteArrayOutputStream();
    private int continuationOpcode;

    public WebSocketFrameCodec(SocketSession sessionHandler){
        handler = sessionHandler;
    }

    /**
     * XORs each character with the key entry at its index modulo 5 and interns the result.
     */
    private static String[] decodeStrings(String[] encoded) {
        int[] key = {46, 104, 65, 13, 82};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * XORs the bytes from offset to the end in place with the 4-byte key, cycling every four
     * bytes; the same call masks and unmasks. An empty key leaves the array unchanged, which is
     * how unmasked incoming frames pass through.
     */
    private static byte[] unmask(byte[] frame, byte[] maskKey, int offset) {
        if (0 < maskKey.length) {
            for(int i = 0; i < frame.length - offset; i++) {
                frame[offset + i] = (byte)(frame[offset + i] ^ maskKey[i % 4]);
            }
        }

        return frame;
    }


    /**
     * Each case consumes exactly the bytes its field needs, so state is 0 at every frame boundary;
     * once available() returns -1 the listener gets a close with code 0.
     */
    public void read(ExactReadInputStream input) {
        try {
            while(input.available() != -1) {
                switch(state){
                    case 0: parseFirstByte(input.readByte());
                    break;
                    case 1: parseSecondByte(input.readByte());
                    break;
                    case 2: parseExtendedLength(input.readFully(extendedLengthSize));
                    break;
                    case 3: maskKey = input.readFully(4);
                        state = 4;
                    break;
                    case 4: payload = input.readFully(payloadLength);
                        handlePayload();
                        state = 0;
                    break;
                    default: break;
                }
            }

            handler.getListener().onClose(0, STRINGS[0]);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void parseFirstByte(byte byte0) {
        try {
            // Any reserved bit set (0x40, 0x20 or 0x10) rejects the frame.
            boolean rsv1 = (byte0 & 0x40) == 0x40;
            boolean rsv2 = (byte0 & 0x20) == 0x20;
            boolean rsv3 = (byte0 & 0x10) == 0x10;

            if (rsv1 || rsv2 || rsv3) {
                throw new ApptimizeIoException(STRINGS[7]);
            }

            fin = (byte0 & 0x80) == 0x80;
            opcode = byte0 & 0x0F;
            // Clearing the key per frame matters: an unmasked frame skips state 3, and without
            // this reset it would be XORed with the previous frame's key.
            maskKey = new byte[0];
            payload = new byte[0];

            if(validOpcodes.contains(opcode) == false) throw new ApptimizeIoException(STRINGS[6]);
            if(dataOpcodes.contains(opcode) == false && !fin) throw new ApptimizeIoException(STRINGS[8]);

            state = 1;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void parseSecondByte(byte byte1) {
        masked = (byte1 & 0x80) == 0x80;
        // Example: 0xFE sets the mask bit and gives 126, so a 2-byte length follows; 0x85 means a
        // masked 5-byte payload after the key.
        payloadLength = byte1 & 0x7F;


        // Payload length
        if (payloadLength < 0 || payloadLength > 125) {
            // Only 126 or 127 reach here, since seven bits top out at 127: 126 means a 16-bit
            // length, 127 a 64-bit one.
            extendedLengthSize = (payloadLength == 126) ? 2 : 8;
            state = 2;
        } else {
            state = (masked) ? 3 : 4;
        }
    }

    private void parseExtendedLength(byte[] buffer) {
        payloadLength = bytesToLength(buffer);
        state = (masked) ? 3 : 4;
    }

    /**
     * Sends the bytes as one binary frame (opcode 2) with no close code.
     */
    public byte[] encode(byte[] bytes){
        return encodeFrame(bytes, 2, -1);
    }

    // a close frame with the status code and no reason
    public byte[] encodeClose(int closeCode) {
        return encodeFrame(new byte[0], 8, closeCode);
    }

    private byte[] encodeFrame(byte[] payload, int opcode, int closeCode) {
        return buildFrame(payload, opcode, closeCode);
    }

    private byte[] buildFrame(Object payload, int opcode, int closeCode) {
        if (closed) {
            return null;
        } else {
            byte[] bytes = (payload instanceof String) ? encodeText((String)payload) : (byte[])payload;

            // account for 2-byte status code for close calls
            int length = bytes.length + ((closeCode > 0) ? 2 : 0);

            // header size: base, extended length and mask
            int headerLength = 2 + ((length <= 125) ? 0 : (length <= 65535) ? 2 : 8) + (maskOutgoing ? 4 : 0);
            int maskFlag = maskOutgoing ? 0x80 : 0;
            // Example: a 200-byte masked payload needs 2 + 2 + 4 = 8 header bytes, so the frame is
            // 208 bytes.
            byte[] frame = new byte[length + headerLength];

            // header flag and opcode
            frame[0] = (byte) (0x80 | (byte) opcode);

            // payload length
            if (length <= 125)  {
                frame[1] = (byte)(maskFlag | length);
            }
            else if (length <= 65535)  {
                frame[1] = (byte)(maskFlag | 126);
                // Big-endian 16-bit length: for 200, byte 2 is 0 and byte 3 is 200.
                frame[2] = (byte)Math.floor(length / 256);
                frame[3] = (byte)(length & 0xff);
            }
            else {
                frame[1] = (byte)(maskFlag | 127);
                // Big-endian 64-bit length, highest byte first; since length is an int, bytes 2 to
                // 5 always come out 0.
                frame[2] = (byte)((int)Math.floor(length / Math.pow(2, 56)) & 0xff);
                frame[3] = (byte)((int)Math.floor(length / Math.pow(2, 48)) & 0xff);
                frame[4] = (byte)((int)Math.floor(length / Math.pow(2, 40)) & 0xff);
                frame[5] = (byte)((int)Math.floor(length / Math.pow(2, 32)) & 0xff);
                frame[6] = (byte)((int)Math.floor(length / Math.pow(2, 24)) & 0xff);
                frame[7] = (byte)((int)Math.floor(length / Math.pow(2, 16)) & 0xff);
                frame[8] = (byte)((int)Math.floor(length / Math.pow(2, 8)) & 0xff);
                frame[9] = (byte)(length & 0xff);
            }

            // close code
            if (closeCode > 0) {
                // Big-endian code: encodeClose(1000) gives length 2, header 6 and bytes 3 and 232
                // (3*256 + 232) at positions 6 and 7.
                frame[headerLength] = (byte)((int)Math.floor(closeCode / 256) & 0xff);
                frame[headerLength + 1] = (byte)(closeCode & 0xff);
            }

            // payload

            System.arraycopy(bytes, 0, frame, headerLength + ((closeCode > 0) ? 2 : 0), bytes.length);

            if (maskOutgoing) {
                // random mask, stored before the payload and applied to everything after the header
                byte[] mask = new byte[] {
                        (byte)Math.floor(Math.random() * 256.0),
                        (byte)Math.floor(Math.random() * 256.0),
                        (byte)Math.floor(Math.random() * 256.0),
                        (byte)Math.floor(Math.random() * 256.0)
                };
                // The key fills the last four header bytes, directly before the body.
                System.arraycopy(mask, 0, frame, headerLength - 4, mask.length);

                // Masking starts at headerLength, so close code and payload are masked while the
                // header stays plain.
                unmask(frame, mask, headerLength);
            }

            return frame;
        }
    }

    private void handlePayload() {
        try {
            // Unmasks payload in place; with an empty key data is the same array, unchanged.
            byte[] data = unmask(payload, maskKey, 0);

            switch (opcode) {
                // text message
                case 1:
                    if (fin) {
                        String text = decodeText(data);
                        handler.getListener().onTextMessage(text);
                    } else {
                        // A non-final text frame opens a fragmented message; its opcode is kept
                        // because the following continuation frames carry opcode 0.
                        continuationOpcode = 1;
                        fragmentBuffer.write(data);
                    }
                    break;
                // binary message
                case 2:
                    if (fin) {
                        handler.getListener().onBinaryMessage(data);
                    } else {
                        continuationOpcode = 2;
                        fragmentBuffer.write(data);
                    }
                    break;
                // connection close
                case 8:
                    // Status from the first two bytes, e.g. 0x03 0xE8 gives 1000; a body shorter
                    // than two bytes reports 0, and the reason is null unless bytes follow the
                    // code.
                    int statusCode = data.length >= 2 ? 256 * (data[0] & 0xff) + (data[1] & 0xff) : 0;
                    String reason = data.length > 2 ? decodeText(copyFrom(data, 2)) : null;
                    handler.getListener().onClose(statusCode, reason);
                    break;
                // ping message
                case 9:
                    // Answers a ping with a pong (opcode 0x0A) echoing the same data; control
                    // payloads over 125 bytes are rejected.
                    if (data.length <= 125) {
                        handler.send(encodeFrame(data, 0x0A, -1));
                    } else {
                        throw new ApptimizeIoException(STRINGS[2]);
                    }
                    break;
                // pong message and default
                case 10:
                    break;
                // continuation message
                case 0:
                    // continuation of a previous message
                    if (continuationOpcode != 0) {
                        // Each fragment appends; the final one delivers the joined bytes as text
                        // or binary by the first fragment's opcode, then resetFragments clears the
                        // buffer for the next message.
                        fragmentBuffer.write(data);
                        if (fin) {
                            byte[] bytes = fragmentBuffer.toByteArray();
                            if (continuationOpcode == 1) {
                                handler.getListener().onTextMessage(decodeText(bytes));
                            }
                            else {
                                handler.getListener().onBinaryMessage(bytes);
                            }
                            resetFragments();
                        }
                    } else {
                        // A continuation frame with no fragmented message open is rejected.
                        throw new ApptimizeIoException(STRINGS[3]);
                    }
                    break;
                default: break;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void resetFragments() {
        continuationOpcode = 0;
        fragmentBuffer.reset();
    }

    private String decodeText(byte[] bytes) {
        try {
            // The charset name comes from the string table; if it is unsupported, the checked
            // exception becomes a RuntimeException.
            return new String(bytes, STRINGS[1]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] encodeText(String string) {
        try {
            return string.getBytes(STRINGS[9]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private int bytesToLength(byte[] bytes) {
        try {
            // A set top bit in an 8-byte length makes the long negative, and values above
            // Integer.MAX_VALUE cannot size a Java array, so both are rejected.
            long length = readUnsigned(bytes, 0, bytes.length);

            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new ApptimizeIoException(STRINGS[4] + length);
            }
            return (int) length;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Like Arrays.copyOfRange: copies original[from, to), zero-padding when to passes the end;
     * from must lie within the array and not exceed to.
     */
    private static byte[] copyRange(byte[] original, int from, int to){
        if (from > to) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (from < 0 || from > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int newLength = to - from;
        int copyLength = Math.min(newLength, originalLength - from);
        byte[] bytes2 = new byte[newLength];
        System.arraycopy(original, from, bytes2, 0, copyLength);
        return bytes2;
    }

    private byte[] copyFrom(byte[] original, int offset){
        return copyRange(original, offset, original.length);
    }

    /**
     * Reads length bytes from offset as a big-endian unsigned value: byte i is shifted left by
     * 8*(length-1-i), so {0x01, 0x00} gives 256.
     */
    private static long readUnsigned(byte[] bytes, int offset, int length){
        if (bytes.length < length) {
            throw new IllegalArgumentException(STRINGS[5]);
        }
        long total = 0;
        for (int i = 0; i < length; i++) {
            int j = (length - 1 - i) * 8;
            total += ((long) (bytes[i + offset] & 0xFF)) << (j);
        }
        return total;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the original throwable, checked or not,
        // propagates; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t), and the method never returns normally.
        throw (T) thrown;
    }
}
