/*
 * Checks that ColferRpc's four text fields survive encoding into arrays, streams and Java
 * serialization. It checks the exact wire form, including a multi-byte length prefix, and which
 * exception each kind of bad input raises. It also holds the bytes and serializedCopy helpers that
 * AccountTest imports. sizeLimit changes the static colferSizeMax and restores it in finally,
 * because every ColferRpc shares that field.
 */
package com.networknt.colfer;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Collections;
import java.util.InputMismatchException;

import org.junit.Test;

public class ColferRpcTest {

    private static ColferRpc rpc(String host, String service, String action, String version) {
        ColferRpc o = new ColferRpc();
        o.host = host;
        o.service = service;
        o.action = action;
        o.version = version;
        return o;
    }

    /**
     * Takes ints so wire bytes above 127 such as 0xac can be written plainly; the cast wraps them
     * into signed bytes.
     */
    static byte[] bytes(int... values) {
        byte[] buf = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            buf[i] = (byte) values[i];
        return buf;
    }

    @Test
    public void byteArrayRoundTrip() {
        // "héllo" is 6 UTF-8 bytes, so 50 copies make the 300-byte host.
        String longText = String.join("", Collections.nCopies(50, "héllo"));
        ColferRpc o = rpc(longText, "ünïcödé €", "smile 😀", "1.0");
        byte[] buf = new byte[1024];
        // Starting at offset 3 checks that marshal honours the offset and returns an absolute end.
        int end = o.marshal(buf, 3);
        // the 300-byte host has a two-byte length prefix: 300 = 0xac 0x02
        assertArrayEquals(bytes(0, 0xac, 0x02), Arrays.copyOfRange(buf, 3, 6));

        ColferRpc back = new ColferRpc();
        assertEquals(end, back.unmarshal(buf, 3, end));
        assertEquals(o, back);

        ColferRpc small = rpc("a", "", "", "");
        // Header 0 is host, then length 1, 'a' and the 0x7f terminator; empty strings are omitted.
        byte[] wire = bytes(0, 1, 'a', 0x7f);
        assertEquals(4, small.marshal(buf, 0));
        assertArrayEquals(wire, Arrays.copyOf(buf, 4));
        ColferRpc read = new ColferRpc();
        // Without an end argument, decoding may run to the array's end but stops after the
        // terminator.
        assertEquals(4, read.unmarshal(wire, 0));
        assertEquals(small, read);
    }

    @Test
    public void streamRoundTrip() throws Exception {
        ColferRpc[] messages = {
            rpc("h1", "s1", "a1", "v1"), new ColferRpc(), rpc("host two", "", "get", "")
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-byte buffer forces marshal to grow it; each returned buffer is reused for the next
        // message.
        byte[] buf = new byte[1];
        for (ColferRpc o : messages)
            buf = o.marshal(out, buf);

        // A two-byte read buffer is smaller than every non-empty message, so next() must refill or
        // grow it mid-message.
        ColferRpc.Unmarshaller in = new ColferRpc.Unmarshaller(new ByteArrayInputStream(out.toByteArray()), new byte[2]);
        for (ColferRpc o : messages)
            assertEquals(o, in.next());
        assertNull(in.next());
    }

    /**
     * Writes the object with Java serialization and reads it back, so the copy shares no state
     * with the original.
     */
    static Object serializedCopy(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    public void javaSerializationRoundTrip() throws Exception {
        ColferRpc o = rpc("host", "service", "action", "v2 😀");
        assertEquals(o, serializedCopy(o));
    }

    @Test
    public void bufferErrors() {
        ColferRpc o = rpc("abc", "", "", "");
        // Encoding "abc" needs 6 bytes: header, length, three characters and 0x7f.
        assertThrows(BufferOverflowException.class, () -> o.marshal(new byte[3], 0));

        byte[] wire = bytes(0, 3, 'a', 'b', 'c', 0x7f);
        // cut short by the end argument, and by the end of the array
        assertThrows(BufferUnderflowException.class, () -> new ColferRpc().unmarshal(wire, 0, wire.length - 1));
        // Four bytes end inside the text, so the array runs out before the terminator.
        assertThrows(BufferUnderflowException.class, () -> new ColferRpc().unmarshal(Arrays.copyOf(wire, 4), 0));
        // Header 9 names no ColferRpc field.
        assertThrows(InputMismatchException.class, () -> new ColferRpc().unmarshal(bytes(9, 0x7f), 0));
    }

    @Test
    public void streamErrors() throws Exception {
        // The header promises three bytes of text but the stream holds one, which next() reports
        // as InputMismatchException.
        ColferRpc.Unmarshaller cut = new ColferRpc.Unmarshaller(new ByteArrayInputStream(bytes(0, 3, 'a')), null);
        assertThrows(InputMismatchException.class, cut::next);

        byte[] two = bytes(0, 1, 'a', 0x7f, 0x7f);
        ColferRpc.Unmarshaller pending = new ColferRpc.Unmarshaller(new ByteArrayInputStream(two), null);
        assertEquals("a", pending.next().host);
        // The leftover 0x7f is still buffered, so reset refuses to switch streams.
        assertThrows(IllegalStateException.class, () -> pending.reset(new ByteArrayInputStream(two)));
    }

    @Test
    public void sizeLimit() {
        int max = ColferRpc.colferSizeMax;
        ColferRpc.colferSizeMax = 2;
        try {
            // A three-byte version is over the limit of 2, so marshal throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> rpc("", "", "", "abc").marshal(new byte[16], 0));
            // Header 3 announces a three-byte version, which is too long; decoding throws
            // SecurityException.
            assertThrows(SecurityException.class, () -> new ColferRpc().unmarshal(bytes(3, 3, 'a', 'b', 'c', 0x7f), 0));
        } finally {
            ColferRpc.colferSizeMax = max;
        }
    }
}
