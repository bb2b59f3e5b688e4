/*
 * Encodes and decodes a record of four text fields in a compact binary form. Each non-empty field
 * is written as a one-byte field index (0 to 3), a length prefix in 7-bit groups, and its UTF-8
 * bytes, and the record ends with the byte 0x7f. marshal writes into a caller's array and raises
 * BufferOverflowException when it runs out of room; the stream overload and writeObject answer
 * this by retrying with a larger array. unmarshal reads the fields in index order and raises
 * BufferUnderflowException on truncated input, which the nested Unmarshaller answers by reading
 * more from its stream before trying again. Java serialization reuses the same binary form behind
 * an int length, and the shared, mutable colferSizeMax caps field sizes, record sizes and buffer
 * growth throughout.
 */
package com.networknt.colfer;

import java.nio.charset.StandardCharsets;

public class ColferRpc implements java.io.Serializable {

    /**
     * 0x1000000 is 16,777,216 bytes. It caps each field's UTF-8 size, each whole record and every
     * buffer grown here. It is static and not final, so a change takes effect at once for every
     * instance and every Unmarshaller.
     */
    public static int colferSizeMax = 0x1000000;

    /**
     * The four fields start empty, and an empty field is left out of the encoding. marshal calls
     * isEmpty on each of them, so none may be null when marshalling.
     */
    public String host;
    public String service;
    public String action;
    public String version;

    public ColferRpc() {
        init();
    }

    /**
     * Shared by the constructor, readObject and readObjectNoData. Every path starts from empty
     * strings, and fields missing from an encoding stay empty.
     */
    private void init() {
        host = "";
        service = "";
        action = "";
        version = "";
    }

    /**
     * Reads records one after another from a stream. Bytes from offset up to i are buffered but
     * not yet decoded: offset marks the start of the next record and i marks the end of the data
     * read so far.
     */
    public static class Unmarshaller {

        protected java.io.InputStream in;
        public byte[] buf;
        protected int offset;
        protected int i;

        /**
         * A null or empty buffer is replaced by min(colferSizeMax, 2048) bytes, which is 2048
         * under the default cap.
         */
        public Unmarshaller(java.io.InputStream in, byte[] buf) {
            if (buf == null || buf.length == 0)
                buf = new byte[Math.min(colferSizeMax, 2048)];
            this.buf = buf;
            reset(in);
        }

        /**
         * Switching streams while bytes from offset to i are still undecoded would drop or mix
         * them, so that case throws. Passing null makes next return null.
         */
        public void reset(java.io.InputStream in) {
            if (i != offset)
                throw new IllegalStateException("colfer: pending data");
            this.in = in;
            offset = 0;
            i = 0;
        }

        /**
         * Returns the next record, or null at a clean end of stream or when the stream is null.
         * The loop alternates between trying to decode and reading more input until one of these
         * outcomes is reached.
         */
        public ColferRpc next() throws java.io.IOException {
            if (in == null)
                return null;

            int n;
            while (true) {
                // end is passed as i, so any read past the buffered data makes unmarshal throw
                // BufferUnderflowException, meaning "need more bytes" here. On success offset
                // advances past the decoded record.
                if (i > offset) try {
                    ColferRpc o = new ColferRpc();
                    offset = o.unmarshal(buf, offset, i);
                    return o;
                } catch (java.nio.BufferUnderflowException e) {
                    // incomplete message; read more input
                }

                // Everything buffered has been consumed, so both indexes rewind and the next read
                // fills the buffer from its start.
                if (i <= offset) {
                    offset = 0;
                    i = 0;
                } else if (i == buf.length) {
                    byte[] src = buf;
                    if (offset == 0)
                        buf = new byte[Math.min(colferSizeMax, buf.length * 4)];
                    System.arraycopy(src, offset, buf, 0, i - offset);
                    i -= offset;
                    offset = 0;
                }

                assert i < buf.length;
                // Reads into the free space after i; read may return fewer bytes than asked.
                n = in.read(buf, i, buf.length - i);
                // End of stream in the middle of a record is an error; end of stream with nothing
                // pending yields null.
                if (n < 0) {
                    if (i > offset) throw new java.util.InputMismatchException("colfer: pending data with EOF");
                    return null;
                }
                assert n > 0;

                i += n;
            }
        }
    }

    /**
     * Encodes into buf, or into 2048 fresh bytes, growing fourfold on each overflow (2048, 8192,
     * 32768, and so on up to colferSizeMax). It writes only the encoded bytes and returns the
     * array actually used, so a caller can pass it back next time and skip the regrowth.
     */
    public byte[] marshal(java.io.OutputStream out, byte[] buf) throws java.io.IOException {
        if (buf == null || buf.length == 0)
            buf = new byte[Math.min(colferSizeMax, 2048)];

        while (true) {
            int i;
            try {
                i = marshal(buf, 0);
            } catch (java.nio.BufferOverflowException e) {
                buf = new byte[Math.min(colferSizeMax, buf.length * 4)];
                continue;
            }
            out.write(buf, 0, i);
            return buf;
        }
    }

    /**
     * Writes the record at offset and returns the index just after the 0x7f terminator. Bytes are
     * written without bounds checks, and the catch at the end turns running off the array into a
     * size error or a BufferOverflowException.
     */
    public int marshal(byte[] buf, int offset) {
        int i = offset;

        try {
            if (! host.isEmpty()) {
                // Field index 0 marks host.
                buf[i++] = 0;

                {
                    // One byte is reserved for the length, which is correct whenever the UTF-8
                    // text is at most 127 bytes; longer text is shifted right below.
                    int start = ++i;

                    for (int ii = 0; ii < host.length(); ii++) {
                        char c = host.charAt(ii);
                        // Manual UTF-8: one byte below 0x80, two below 0x800, three for other
                        // non-surrogate chars; a surrogate pair takes four.
                        if (c < 0x80) {
                            buf[i++] = (byte)c;
                        } else if (c < 0x800) {
                            buf[i++] = (byte) (0xc0 | (c >>> 6));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else if (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE) {
                            buf[i++] = (byte) (0xe0 | (c >>> 12));
                            buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else {
                            // The next char is consumed as the partner of the surrogate. If the
                            // string ends here, cp stays 0 and a single '?' is written. Example:
                            // U+1F600 encodes as F0 9F 98 80.
                            int cp = 0;
                            if (++ii < host.length())
                                cp = Character.toCodePoint(c, host.charAt(ii));
                            if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT || cp >= 0x200000) {
                                buf[i++] = '?';
                            } else {
                                buf[i++] = (byte) (0xf0 | (cp >>> 18));
                                buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
                                buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
                                buf[i++] = (byte) (0x80 | (cp & 0x3f));
                            }
                        }
                    }

                    // size counts UTF-8 bytes, not chars.
                    int size = i - start;
                    if (size > colferSizeMax)
                        throw new IllegalStateException(String.format("colfer: Colfer.colferRpc.host size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                    // ii points at the length byte reserved before the text.
                    int ii = start - 1;
                    // A length above 127 needs more prefix bytes: one extra from 128, plus one for
                    // each further 7 bits from 2^14. The text is moved right by that amount;
                    // arraycopy handles the overlap. Example: size 200 gives prefix C8 01, and
                    // size 20000 gives A0 9C 01.
                    if (size > 0x7f) {
                        // make room for the multi-byte length prefix
                        i++;
                        for (int x = size; x >= (1 << 14); x >>>= 7)
                            i++;
                        System.arraycopy(buf, start, buf, i - size, size);

                        do {
                            // Low 7 bits first, with the high bit set to mean more length bytes
                            // follow.
                            buf[ii++] = (byte) (size | 0x80);
                            size >>>= 7;
                        } while (size > 0x7f);
                    }
                    // The last length group carries no continuation bit; for text up to 127 bytes
                    // it is the only length byte.
                    buf[ii] = (byte) size;
                }
            }

            // Same layout as host, with field index 1.
            if (! service.isEmpty()) {
                buf[i++] = 1;

                {
                    int start = ++i;

                    for (int ii = 0; ii < service.length(); ii++) {
                        char c = service.charAt(ii);
                        if (c < 0x80) {
                            buf[i++] = (byte)c;
                        } else if (c < 0x800) {
                            buf[i++] = (byte) (0xc0 | (c >>> 6));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else if (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE) {
                            buf[i++] = (byte) (0xe0 | (c >>> 12));
                            buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else {
                            int cp = 0;
                            if (++ii < service.length())
                                cp = Character.toCodePoint(c, service.charAt(ii));
                            if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT || cp >= 0x200000) {
                                buf[i++] = '?';
                            } else {
                                buf[i++] = (byte) (0xf0 | (cp >>> 18));
                                buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
                                buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
                                buf[i++] = (byte) (0x80 | (cp & 0x3f));
                            }
                        }
                    }

                    int size = i - start;
                    if (size > colferSizeMax)
                        throw new IllegalStateException(String.format("colfer: Colfer.colferRpc.service size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                    int ii = start - 1;
                    if (size > 0x7f) {
                        // make room for the multi-byte length prefix
                        i++;
                        for (int x = size; x >= (1 << 14); x >>>= 7)
                            i++;
                        System.arraycopy(buf, start, buf, i - size, size);

                        do {
                            buf[ii++] = (byte) (size | 0x80);
                            size >>>= 7;
                        } while (size > 0x7f);
                    }
                    buf[ii] = (byte) size;
                }
            }

            // Same layout, with field index 2.
            if (! action.isEmpty()) {
                buf[i++] = 2;

                {
                    int start = ++i;

                    for (int ii = 0; ii < action.length(); ii++) {
                        char c = action.charAt(ii);
                        if (c < 0x80) {
                            buf[i++] = (byte)c;
                        } else if (c < 0x800) {
                            buf[i++] = (byte) (0xc0 | (c >>> 6));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else if (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE) {
                            buf[i++] = (byte) (0xe0 | (c >>> 12));
                            buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else {
                            int cp = 0;
                            if (++ii < action.length())
                                cp = Character.toCodePoint(c, action.charAt(ii));
                            if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT || cp >= 0x200000) {
                                buf[i++] = '?';
                            } else {
                                buf[i++] = (byte) (0xf0 | (cp >>> 18));
                                buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
                                buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
                                buf[i++] = (byte) (0x80 | (cp & 0x3f));
                            }
                        }
                    }

                    int size = i - start;
                    if (size > colferSizeMax)
                        throw new IllegalStateException(String.format("colfer: Colfer.colferRpc.action size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                    int ii = start - 1;
                    if (size > 0x7f) {
                        // make room for the multi-byte length prefix
                        i++;
                        for (int x = size; x >= (1 << 14); x >>>= 7)
                            i++;
                        System.arraycopy(buf, start, buf, i - size, size);

                        do {
                            buf[ii++] = (byte) (size | 0x80);
                            size >>>= 7;
                        } while (size > 0x7f);
                    }
                    buf[ii] = (byte) size;
                }
            }

            // Same layout, with field index 3.
            if (! version.isEmpty()) {
                buf[i++] = 3;

                {
                    int start = ++i;

                    for (int ii = 0; ii < version.length(); ii++) {
                        char c = version.charAt(ii);
                        if (c < 0x80) {
                            buf[i++] = (byte)c;
                        } else if (c < 0x800) {
                            buf[i++] = (byte) (0xc0 | (c >>> 6));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else if (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE) {
                            buf[i++] = (byte) (0xe0 | (c >>> 12));
                            buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
                            buf[i++] = (byte) (0x80 | (c & 0x3f));
                        } else {
                            int cp = 0;
                            if (++ii < version.length())
                                cp = Character.toCodePoint(c, version.charAt(ii));
                            if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT || cp >= 0x200000) {
                                buf[i++] = '?';
                            } else {
                                buf[i++] = (byte) (0xf0 | (cp >>> 18));
                                buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
                                buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
                                buf[i++] = (byte) (0x80 | (cp & 0x3f));
                            }
                        }
                    }

                    int size = i - start;
                    if (size > colferSizeMax)
                        throw new IllegalStateException(String.format("colfer: Colfer.colferRpc.version size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                    int ii = start - 1;
                    if (size > 0x7f) {
                        // make room for the multi-byte length prefix
                        i++;
                        for (int x = size; x >= (1 << 14); x >>>= 7)
                            i++;
                        System.arraycopy(buf, start, buf, i - size, size);

                        do {
                            buf[ii++] = (byte) (size | 0x80);
                            size >>>= 7;
                        } while (size > 0x7f);
                    }
                    buf[ii] = (byte) size;
                }
            }

            // 0x7f ends the record; an all-empty record is this single byte.
            buf[i++] = 0x7f;
            return i;
        } catch (ArrayIndexOutOfBoundsException e) {
            // A record larger than the cap is an error, not a reason to grow the buffer.
            if (i - offset > colferSizeMax)
                throw new IllegalStateException(String.format("colfer: Colfer.colferRpc exceeds %d bytes", colferSizeMax));

            // buf[i++] advances i before the bounds check fails, so i past buf.length means the
            // array was too short; callers catch this and retry with a larger array.
            if (i > buf.length)
                throw new java.nio.BufferOverflowException();

            // Any other out-of-bounds cause is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Treats the whole rest of the array as available.
     */
    public int unmarshal(byte[] buf, int offset) {
        return unmarshal(buf, offset, buf.length);
    }

    /**
     * Reads optional fields in the fixed order 0, 1, 2, 3, then requires 0x7f, and returns the
     * index after it. Absent fields keep the object's current values, because nothing is reset
     * here. Reads may go beyond end within the array; the checks after decoding reject such
     * results as underflow.
     */
    public int unmarshal(byte[] buf, int offset, int end) {
        if (end > buf.length)
            end = buf.length;

        int i = offset;
        try {
            // Index byte of the next field, or the terminator.
            byte header = buf[i++];
            if (header == 0) {
                int size = 0;
                // Rebuilds the length from 7-bit groups, low first, stopping at a byte whose high
                // bit is clear (non-negative as a signed byte) or after the fifth byte. Example:
                // A0 9C 01 gives 32 + 3584 + 16384 = 20000.
                for (int shift = 0; true; shift += 7) {
                    byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0)
                        break;
                }
                // A fifth group can push the value negative, so negative lengths are rejected
                // along with lengths over the cap.
                if ((size < 0) || (size > colferSizeMax))
                    throw new SecurityException(String.format("colfer: Colfer.colferRpc.host size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                {
                    int start = i;
                    // i moves past the text before the String is built, so if the text runs off
                    // the array, the catch sees how far decoding reached.
                    i += size;
                    host = new String(buf, start, size, StandardCharsets.UTF_8);
                }

                // After each field the next header is read, so only later indexes can follow.
                header = buf[i++];
            }

            // Service, index 1, decoded like host.
            if (header == 1) {
                int size = 0;
                for (int shift = 0; true; shift += 7) {
                    byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0)
                        break;
                }
                if ((size < 0) || (size > colferSizeMax))
                    throw new SecurityException(String.format("colfer: Colfer.colferRpc.service size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                {
                    int start = i;
                    i += size;
                    service = new String(buf, start, size, StandardCharsets.UTF_8);
                }

                header = buf[i++];
            }

            // Action, index 2.
            if (header == 2) {
                int size = 0;
                for (int shift = 0; true; shift += 7) {
                    byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0)
                        break;
                }
                if ((size < 0) || (size > colferSizeMax))
                    throw new SecurityException(String.format("colfer: Colfer.colferRpc.action size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                {
                    int start = i;
                    i += size;
                    action = new String(buf, start, size, StandardCharsets.UTF_8);
                }

                header = buf[i++];
            }

            // Version, index 3.
            if (header == 3) {
                int size = 0;
                for (int shift = 0; true; shift += 7) {
                    byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0)
                        break;
                }
                if ((size < 0) || (size > colferSizeMax))
                    throw new SecurityException(String.format("colfer: Colfer.colferRpc.version size %d exceeds %d UTF-8 bytes", size, colferSizeMax));

                {
                    int start = i;
                    i += size;
                    version = new String(buf, start, size, StandardCharsets.UTF_8);
                }

                header = buf[i++];
            }

            // Any byte other than the terminator here, such as an unknown index or a field
            // repeated or out of order, is rejected; i - 1 is that byte's position.
            if (header != 0x7f)
                throw new java.util.InputMismatchException(String.format("colfer: unknown header at byte %d", i - 1));
        } catch (Throwable e) {
            if (i > end) {
                if (end - offset < colferSizeMax) throw new java.nio.BufferUnderflowException();
            }
            // Decoding past the record cap, or an index that wrapped negative, is reported as a
            // size violation.
            if (i < 0 || i - offset > colferSizeMax)
                throw new SecurityException(String.format("colfer: Colfer.colferRpc exceeds %d bytes", colferSizeMax));

            // Past end with a window of at least the cap but not beyond it, the result is still
            // underflow.
            if (i > end) throw new java.nio.BufferUnderflowException();
            // Errors inside the available bytes, such as an unknown header, propagate as thrown.
            throw e;
        }

        // A decode can succeed using array bytes beyond end, so the same position checks are
        // repeated on the success path.
        if (i > end) {
            if (end - offset < colferSizeMax) throw new java.nio.BufferUnderflowException();
        }
        if (i < 0 || i - offset > colferSizeMax)
            throw new SecurityException(String.format("colfer: Colfer.colferRpc exceeds %d bytes", colferSizeMax));

        if (i > end) throw new java.nio.BufferUnderflowException();
        return i;
    }

    /**
     * Writes an int length followed by the encoded bytes, starting from a 1024-byte buffer.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        byte[] buf = new byte[1024];
        int n;
        while (true) {
            try {
                n = marshal(buf, 0);
                break;
            } catch (java.nio.BufferOverflowException e) {
                // buffer too small; retry with a larger one
            }
            // Each overflow quadruples the buffer: 1024, 4096, 16384, and so on.
            buf = new byte[4 * buf.length];
        }
        out.writeInt(n);
        out.write(buf, 0, n);
    }

    /**
     * Serialization does not run this class's constructor, and unmarshal leaves absent fields
     * untouched, so init runs first to turn missing fields into empty strings.
     */
    private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, java.io.IOException {
        init();
        int n = in.readInt();
        // The length is checked before it is used to allocate the array.
        if (n < 0 || n > colferSizeMax)
            throw new java.io.InvalidObjectException(String.format("colfer: Colfer.colferRpc size %d exceeds %d bytes", n, colferSizeMax));
        byte[] buf = new byte[n];
        // readFully blocks until n bytes arrive, or throws at end of stream.
        in.readFully(buf);
        // The array is exactly n bytes long, so end equals n and the record must fit inside it.
        unmarshal(buf, 0);
    }

    private void readObjectNoData() throws java.io.ObjectStreamException {
        init();
    }


    private static final long serialVersionUID = 4L;

    public String getHost() {
        return this.host;
    }

    /**
     * None of the setters checks its argument: a null makes marshal throw at its isEmpty call,
     * although hashCode and equals accept null.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getService() {
        return this.service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A null field is skipped rather than mixed in as 0, so all-null fields hash to 1 while
     * all-empty fields hash to 31^4 = 923521.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int h = 1;

        if (host != null) h = prime * h + host.hashCode();
        if (service != null) h = prime * h + service.hashCode();
        if (action != null) h = prime * h + action.hashCode();
        if (version != null) h = prime * h + version.hashCode();
        return h;
    }

    @Override
    public boolean equals(Object o) {
        // Sends any ColferRpc argument to the typed overload; everything else is unequal.
        return (o instanceof ColferRpc) && equals((ColferRpc) o);
    }

    /**
     * Only objects whose runtime class is exactly ColferRpc can be equal, so subclass instances
     * never match. Each field is compared null-safely.
     */
    public final boolean equals(ColferRpc o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        return (o.getClass() == ColferRpc.class)
            && (host == null ? o.host == null : host.equals(o.host))
            && (service == null ? o.service == null : service.equals(o.service))
            && (action == null ? o.action == null : action.equals(o.action))
            && (version == null ? o.version == null : version.equals(o.version));
    }
}
