/*
 * Checks that Account survives encoding into arrays, streams and Java serialization. It pins down
 * the exact wire bytes for a small account and the exception raised for each kind of bad input.
 * The bytes and serializedCopy helpers come from ColferRpcTest. sizeLimit lowers the static
 * colferSizeMax, which every Account shares, and restores it in a finally block so later tests see
 * the usual limit.
 */
package com.networknt.colfer;

import static com.networknt.colfer.ColferRpcTest.bytes;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Collections;
import java.util.InputMismatchException;

import org.junit.Test;

public class AccountTest {

    /**
     * Sets the fields directly, which works because the test shares Account's package.
     */
    private static Account account(String no, String type, String name, float balance, float debit, float credit) {
        Account o = new Account();
        o.accountNo = no;
        o.accountType = type;
        o.accountName = name;
        o.balance = balance;
        o.debit = debit;
        o.credit = credit;
        return o;
    }

    @Test
    public void byteArrayRoundTrip() {
        String longName = String.join("", Collections.nCopies(50, "Zoë Ö"));
        // The case covers multi-byte UTF-8 including a four-byte emoji, a negative debit and the
        // largest float. The name is 50 × 7 = 350 bytes, so its length needs more than one byte.
        Account o = account("ACC-😀-1", "chèque €", longName, 1234.5f, -0.25f, Float.MAX_VALUE);
        byte[] buf = new byte[1024];
        // The return value is an end offset, not a length; unmarshal from offset 5 must stop at
        // the same place.
        int end = o.marshal(buf, 5);
        Account back = new Account();
        assertEquals(end, back.unmarshal(buf, 5, end));
        assertEquals(o, back);

        // accountNo "a" and balance 1.0f: text with its length, float32 big-endian
        Account small = account("a", "", "", 1f, 0f, 0f);
        // Header 0 is accountNo and header 3 is balance. The empty strings and zero floats are
        // left out entirely, and 0x7f closes the message.
        byte[] wire = bytes(0, 1, 'a', 3, 0x3f, 0x80, 0, 0, 0x7f);
        assertEquals(wire.length, small.marshal(buf, 0));
        assertArrayEquals(wire, Arrays.copyOf(buf, wire.length));
        Account read = new Account();
        assertEquals(wire.length, read.unmarshal(wire, 0));
        assertEquals(small, read);
    }

    @Test
    public void streamRoundTrip() throws Exception {
        Account[] messages = {
            account("1001", "checking", "Jane Doe", 250.5f, 49.5f, 0f), new Account(), account("2002", "", "", 0f, 0f, 49.5f)
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-byte buffer is too small, so marshal must grow it; each call's returned buffer is
        // passed on to the next.
        byte[] buf = new byte[1];
        for (Account o : messages)
            buf = o.marshal(out, buf);

        // a 3-byte first buffer grows to 12 and 48 bytes; the third message then straddles its end,
        // so next() moves the unread bytes to the front instead of growing
        Account.Unmarshaller in = new Account.Unmarshaller(new ByteArrayInputStream(out.toByteArray()), new byte[3]);
        for (Account o : messages)
            assertEquals(o, in.next());
        // After the third message the stream is empty, so next() yields null rather than throwing.
        assertNull(in.next());
    }

    @Test
    public void javaSerializationRoundTrip() throws Exception {
        Account o = account("1001", "savings", "Zoë 😀", 99.75f, 0.5f, 1e-3f);
        assertEquals(o, ColferRpcTest.serializedCopy(o));
    }

    @Test
    public void bufferErrors() {
        Account o = account("", "", "", 1f, 0f, 0f);
        // The message needs 6 bytes: header, four float bytes and 0x7f, so a 4-byte array
        // overflows.
        assertThrows(BufferOverflowException.class, () -> o.marshal(new byte[4], 0));

        byte[] wire = bytes(3, 0x3f, 0x80, 0, 0, 0x7f);
        // cut short by the end argument, and inside the float by the end of the array
        assertThrows(BufferUnderflowException.class, () -> new Account().unmarshal(wire, 0, wire.length - 1));
        assertThrows(BufferUnderflowException.class, () -> new Account().unmarshal(Arrays.copyOf(wire, 3), 0));
        // Header 6 names no Account field, so decoding rejects it.
        assertThrows(InputMismatchException.class, () -> new Account().unmarshal(bytes(6, 0x7f), 0));
    }

    @Test
    public void streamErrors() throws Exception {
        // The stream stops two bytes into the float. From a stream, this surfaces as
        // InputMismatchException rather than underflow.
        Account.Unmarshaller cut = new Account.Unmarshaller(new ByteArrayInputStream(bytes(4, 0x3f, 0x80)), null);
        assertThrows(InputMismatchException.class, cut::next);

        // One complete message followed by a stray 0x7f, so a byte stays buffered after the first
        // next().
        byte[] two = bytes(0, 1, 'a', 0x7f, 0x7f);
        Account.Unmarshaller pending = new Account.Unmarshaller(new ByteArrayInputStream(two), null);
        assertEquals("a", pending.next().accountNo);
        // reset refuses while unread bytes are still buffered, since switching streams would drop
        // them.
        assertThrows(IllegalStateException.class, () -> pending.reset(new ByteArrayInputStream(two)));
    }

    @Test
    public void sizeLimit() {
        int max = Account.colferSizeMax;
        Account.colferSizeMax = 2;
        try {
            // The three-byte name exceeds the limit of 2, so marshal throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> account("", "", "abc", 0f, 0f, 0f).marshal(new byte[16], 0));
            // Header 2 announces a three-byte accountName, which is over the limit; decoding
            // throws SecurityException before reading it.
            assertThrows(SecurityException.class, () -> new Account().unmarshal(bytes(2, 3, 'a', 'b', 'c', 0x7f), 0));
        } finally {
            Account.colferSizeMax = max;
        }
    }
}
