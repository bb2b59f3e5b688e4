package com.networknt.colfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.InputMismatchException;

/**
 * Colfer is a binary serialization format optimized for speed and size.<p>
 * This class conforms to Colfer schema:<pre>
 * 
 * Account
 * {
 * 	text accountNo
 * 	text accountType
 * 	text accountName
 * 	float32 balance
 * 	float32 debit
 * 	float32 credit
 * }
 * 
 * </pre>
 * 
 */
public class Account extends ColferRpc implements Serializable {

	/**
	 * Colfer's maximum size limit for serial byte sizes.<p>
	 * The default can be overridden but must be below 2147483648.
	 */
	public static int colferSizeMax = 16 * 1024 * 1024;

	public String accountNo;
	public String accountType;
	public String accountName;
	public float balance;
	public float debit;
	public float credit;

	private static final long serialVersionUID = 6L;


	/**
	 * Default constructor
	 */
	public Account() {
		init();
	}

	private void init() {
		// Absent text fields decode to empty strings, matching what marshal omits.
		accountNo = "";
		accountType = "";
		accountName = "";
	}

	/**
	 * Serializes the object.
	 * @param buf the buffer receiving the Colfer stream.
	 * @param offset the index of the first byte to write.
	 * @return the index of the first byte after the Colfer stream.
	 * @throws IllegalStateException on an encoding limit contract breach.
	 * @throws BufferOverflowException when {@code buf} is too small.
	 */
	@Override
	public int marshal(byte[] buf, int offset) {
		int i = offset;
		try {

			// Text fields must be non-null, and empty text is omitted from the stream.
			if (!accountNo.isEmpty()) {
			buf[i++] = 0;
			// One length byte is reserved first so the text can be encoded straight into buf
			// without knowing its UTF-8 size in advance.
			final int start = ++i;
			String s = accountNo;
			for (int l = s.length(), sIndex = 0; sIndex < l; sIndex++) {
			char c = s.charAt(sIndex);
			if (c < 0x80) buf[i++] = (byte) c;
			else if (c < 0x800) {
				buf[i++] = (byte) (0xc0 | (c >>> 6));
				buf[i++] = (byte) (0x80 | (c & 0x3f));
			} else if (c < 0xd800 || c > 0xdfff) {
				buf[i++] = (byte) (0xe0 | (c >>> 12));
				buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
				buf[i++] = (byte) (0x80 | (c & 0x3f));
			} else {// surrogate pair
				// A high surrogate with nothing after it leaves cp at 0 and is written as '?'.
				int cp = 0;
				if (++sIndex < l) cp = Character.toCodePoint(c, s.charAt(sIndex));
				if (cp >= 0x10000 && cp < 0x200000) {
					buf[i++] = (byte) (0xf0 | (cp >>> 18));
					buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
					buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
					buf[i++] = (byte) (0x80 | (cp & 0x3f));
				} else buf[i++] = '?';
			}
			}
			int ii = start - 1, size = i - start;
			if (size > colferSizeMax) throw new IllegalStateException(String.format("colfer: Account.Account.accountNo size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
			// Lengths above 127 need a longer varint than the one byte reserved before the text,
			// so the text is shifted right to make room. For size 200, i moves one byte, the text
			// is copied one byte later, and the length is written as 0xC8 0x01.
			if (size > 0x7f) {
				++i;
				// Each further factor of 128 from 0x4000 up needs one more length byte. 16384
				// takes three bytes.
				for (int x = size; x >= 0x4000; x >>>= 7) ++i;
				System.arraycopy(buf, start, buf, i - size, size);
				do {
				buf[ii++] = (byte) (0x80 | size);
				} while ((size >>>= 7) > 0x7f);
			}
			buf[ii] = (byte) size;

			}

			if (!accountType.isEmpty()) {
			buf[i++] = 1;
			final int start = ++i;
			String s = accountType;
			for (int l = s.length(), sIndex = 0; sIndex < l; sIndex++) {
			char c = s.charAt(sIndex);
			if (c < 0x80) buf[i++] = (byte) c;
			else if (c < 0x800) {
				buf[i++] = (byte) (0xc0 | (c >>> 6));
				buf[i++] = (byte) (0x80 | (c & 0x3f));
			} else if (c < 0xd800 || c > 0xdfff) {
				buf[i++] = (byte) (0xe0 | (c >>> 12));
				buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
				buf[i++] = (byte) (0x80 | (c & 0x3f));
			} else {// surrogate pair
				int cp = 0;
				if (++sIndex < l) cp = Character.toCodePoint(c, s.charAt(sIndex));
				if (cp >= 0x10000 && cp < 0x200000) {
					buf[i++] = (byte) (0xf0 | (cp >>> 18));
					buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
					buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
					buf[i++] = (byte) (0x80 | (cp & 0x3f));
				} else buf[i++] = '?';
			}
			}
			int ii = start - 1, size = i - start;
			if (size > colferSizeMax) throw new IllegalStateException(String.format("colfer: Account.Account.accountType size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
			if (size > 0x7f) {
				++i;
				for (int x = size; x >= 0x4000; x >>>= 7) ++i;
				System.arraycopy(buf, start, buf, i - size, size);
				do {
				buf[ii++] = (byte) (0x80 | size);
				} while ((size >>>= 7) > 0x7f);
			}
			buf[ii] = (byte) size;

			}

			if (!accountName.isEmpty()) {
			buf[i++] = 2;
			final int start = ++i;
			String s = accountName;
			for (int l = s.length(), sIndex = 0; sIndex < l; sIndex++) {
			char c = s.charAt(sIndex);
			if (c < 0x80) buf[i++] = (byte) c;
			else if (c < 0x800) {
				buf[i++] = (byte) (0xc0 | (c >>> 6));
				buf[i++] = (byte) (0x80 | (c & 0x3f));
			} else if (c < 0xd800 || c > 0xdfff) {
				buf[i++] = (byte) (0xe0 | (c >>> 12));
				buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
				buf[i++] = (byte) (0x80 | (c & 0x3f));
			} else {// surrogate pair
				int cp = 0;
				if (++sIndex < l) cp = Character.toCodePoint(c, s.charAt(sIndex));
				if (cp >= 0x10000 && cp < 0x200000) {
					buf[i++] = (byte) (0xf0 | (cp >>> 18));
					buf[i++] = (byte) (0x80 | ((cp >>> 12) & 0x3f));
					buf[i++] = (byte) (0x80 | ((cp >>> 6) & 0x3f));
					buf[i++] = (byte) (0x80 | (cp & 0x3f));
				} else buf[i++] = '?';
			}
			}
			int ii = start - 1, size = i - start;
			if (size > colferSizeMax) throw new IllegalStateException(String.format("colfer: Account.Account.accountName size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
			if (size > 0x7f) {
				++i;
				for (int x = size; x >= 0x4000; x >>>= 7) ++i;
				System.arraycopy(buf, start, buf, i - size, size);
				do {
				buf[ii++] = (byte) (0x80 | size);
				} while ((size >>>= 7) > 0x7f);
			}
			buf[ii] = (byte) size;

			}

			// Zero is omitted, and since -0.0f == 0f, negative zero is omitted too and reads back
			// as +0. NaN is written with its raw bits.
			if (balance != 0f) {
			buf[i++] = 3;
			int x = Float.floatToRawIntBits(balance);
			buf[i++] = (byte) (x >>> 24);
			buf[i++] = (byte) (x >>> 16);
			buf[i++] = (byte) (x >>> 8);
			buf[i++] = (byte) x;
			}

			if (debit != 0f) {
			buf[i++] = 4;
			int x = Float.floatToRawIntBits(debit);
			buf[i++] = (byte) (x >>> 24);
			buf[i++] = (byte) (x >>> 16);
			buf[i++] = (byte) (x >>> 8);
			buf[i++] = (byte) x;
			}

			if (credit != 0f) {
			buf[i++] = 5;
			int x = Float.floatToRawIntBits(credit);
			buf[i++] = (byte) (x >>> 24);
			buf[i++] = (byte) (x >>> 16);
			buf[i++] = (byte) (x >>> 8);
			buf[i++] = (byte) x;
			}

			// 127 marks the end of the object.
			buf[i++] = 127;
			return i;
		} catch (ArrayIndexOutOfBoundsException e) {
			// The index i is increased before the failed store, so i exceeds buf.length here. This
			// tells a too-small buffer apart from a breach of colferSizeMax, which is checked
			// first.
			if (i - offset > colferSizeMax)
				throw new IllegalStateException(String.format("colfer: Account.Account exceeds %d bytes", colferSizeMax));
			if (i > buf.length)
				throw new BufferOverflowException();
			throw e;
		}
	}

	/**
	 * Deserializes the object.
	 * @param buf   the buffer with a Colfer stream.
	 * @param offset the index of the first byte to read.
	 * @return       the index of the first byte after the Colfer stream.
	 * @throws BufferUnderflowException when the Colfer stream is incomplete.
	 * @throws InputMismatchException when the Colfer stream does not match the schema.
	 * @throws SecurityException       when the data size exceeds {@link #colferSizeMax}.
	 * @throws OutOfMemoryError        when a field size description is excessively large (unlikely).
	 */
	@Override
	public int unmarshal(byte[] buf, int offset) {
		return unmarshal(buf, offset, buf.length);
	}

	/**
	 * Deserializes the object.
	 * @param buf   the buffer with a Colfer stream.
	 * @param offset the index of the first byte to read.
	 * @param end    the upper offset exclusive.
	 * @return       the index of the first byte after the Colfer stream.
	 * @throws BufferUnderflowException when the Colfer stream is incomplete.
	 * @throws InputMismatchException when the Colfer stream does not match the schema.
	 * @throws SecurityException       when the data size exceeds {@link #colferSizeMax}.
	 * @throws OutOfMemoryError        when a field size description is excessively large (unlikely).
	 */
	@Override
	public int unmarshal(byte[] buf, int offset, int end) {
		if (end > buf.length) end = buf.length;
		int i = offset;
		try {
			byte header = buf[i++];

			// Headers must come in ascending order, each at most once, ending with 127. Fields
			// that are absent keep the values this object already held, because unmarshal does not
			// reset them.
			if (header == 0) {
				int size = 0;
				for (int shift = 0; true; shift += 7) {
				byte b = buf[i++];
				size |= (b & 0x7f) << shift;
				// At most five bytes are read. Bits shifted out past 32 can leave size negative,
				// and the check below rejects that.
				if (shift == 28 || b >= 0) break;
				}
				if (size < 0 || size > colferSizeMax) throw new SecurityException(String.format("colfer: Account.Account.accountNo size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
				final int start = i;
				i += size;
				accountNo = new String(buf, start, size, StandardCharsets.UTF_8);
				header = buf[i++];
			}

			if (header == 1) {
				int size = 0;
				for (int shift = 0; true; shift += 7) {
				byte b = buf[i++];
				size |= (b & 0x7f) << shift;
				if (shift == 28 || b >= 0) break;
				}
				if (size < 0 || size > colferSizeMax) throw new SecurityException(String.format("colfer: Account.Account.accountType size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
				final int start = i;
				i += size;
				accountType = new String(buf, start, size, StandardCharsets.UTF_8);
				header = buf[i++];
			}

			if (header == 2) {
				int size = 0;
				for (int shift = 0; true; shift += 7) {
				byte b = buf[i++];
				size |= (b & 0x7f) << shift;
				if (shift == 28 || b >= 0) break;
				}
				if (size < 0 || size > colferSizeMax) throw new SecurityException(String.format("colfer: Account.Account.accountName size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
				final int start = i;
				i += size;
				accountName = new String(buf, start, size, StandardCharsets.UTF_8);
				header = buf[i++];
			}

			if (header == 3) {
				int x = ((buf[i++] & 0xff) << 24) | ((buf[i++] & 0xff) << 16) | ((buf[i++] & 0xff) << 8) | (buf[i++] & 0xff);
				balance = Float.intBitsToFloat(x);
				header = buf[i++];
			}

			if (header == 4) {
				int x = ((buf[i++] & 0xff) << 24) | ((buf[i++] & 0xff) << 16) | ((buf[i++] & 0xff) << 8) | (buf[i++] & 0xff);
				debit = Float.intBitsToFloat(x);
				header = buf[i++];
			}

			if (header == 5) {
				int x = ((buf[i++] & 0xff) << 24) | ((buf[i++] & 0xff) << 16) | ((buf[i++] & 0xff) << 8) | (buf[i++] & 0xff);
				credit = Float.intBitsToFloat(x);
				header = buf[i++];
			}

			if (header != 127)
				throw new InputMismatchException(String.format("colfer: unknown header at byte %d", i - 1));
		} catch (Throwable e) {
			// Reads past end inside buf.length do not throw, so the window is checked again after
			// the try. A short window reports underflow so a streaming caller can fetch more
			// bytes. Once the window already reaches colferSizeMax, the size error wins.
			if (i > end && (end - offset) < colferSizeMax)
				throw new BufferUnderflowException();
			// A huge varint size can push i past Integer.MAX_VALUE, which makes it negative.
			if (i < 0 || i - offset > colferSizeMax)
				throw new SecurityException(String.format("colfer: Account.Account exceeds %d bytes", colferSizeMax));
			if (i > end)
				throw new BufferUnderflowException();
			throw e;
		}
		if (i > end && (end - offset) < colferSizeMax)
			throw new BufferUnderflowException();
		if (i < 0 || i - offset > colferSizeMax)
			throw new SecurityException(String.format("colfer: Account.Account exceeds %d bytes", colferSizeMax));
		if (i > end)
			throw new BufferUnderflowException();
		return i;
	}

	/**
	 * @param buf the buffer to write the Colfer stream to.
	 * @param out the target to write the Colfer stream to.
	 * @return the buffer argument or a new buffer when too small.
	 * @throws IllegalStateException on an encoding limit contract breach.
	 * @throws IOException from {@code out}.
	 */
	@Override
	public byte[] marshal(OutputStream out, byte[] buf) throws IOException {
		if (buf == null || buf.length == 0)
			buf = new byte[Math.min(colferSizeMax, 0x800)];

		while (true) {
			int i;
			try {
				i = marshal(buf, 0);
			} catch (BufferOverflowException e) {
				// Growth stops at colferSizeMax. At that size a further overflow exceeds the
				// limit, and marshal throws IllegalStateException instead, which ends the loop.
				buf = new byte[Math.min(colferSizeMax, buf.length * 4)];
				continue;
			}
			out.write(buf, 0, i);
			break;
		}

		return buf;
	}

	/**
	 * Reads objects from a stream.
	 */
	public static class Unmarshaller {

		/** The data source. */
		protected InputStream in;

		/** The buffer holding streamed data. */
		public byte[] buf;

		/** offset marks the data start */
		protected int offset;

		/** i marks the data end */
		protected int i;

		/**
		 * Uses a given buffer.
		 * @param in the data source or {@code null}.
		 * @param buf the initial buffer or {@code null}.
		 */
		public Unmarshaller(InputStream in, byte[] buf) {
			if (buf == null || buf.length == 0)
				buf = new byte[Math.min(colferSizeMax, 0x800)];
			this.buf = buf;
			reset(in);
		}

		public void reset(InputStream in) {
			// Switching sources would lose bytes read but not yet decoded.
			if (i != offset)
				throw new IllegalStateException("colfer: pending data");
			this.in = in;
			i = offset = 0;
		}

		/**
		 * @return the next object or {@code null} when {@code in} has ended.
		 * @throws IOException            on an upstream read error.
		 * @throws InputMismatchException when the Colfer stream does not match the schema.
		 * @throws SecurityException      when the data size exceeds the {@link Account#colferSizeMax} setting.
		 * @throws OutOfMemoryError       when a field size description is excessively large (unlikely).
		 */
		public Account next() throws IOException {
			if (in == null)
				return null;

			Account o;
			while (true) {
				if (i > offset)
					try {
						o = new Account();
						// An underflow means the object is incomplete, so the loop reads more
						// input and retries from the same offset.
						offset = o.unmarshal(buf, offset, i);
						break;
					} catch (BufferUnderflowException e) { }

				// Once everything is consumed, reading restarts at index 0.
				if (i <= offset) {
					offset = i = 0;
				} else if (i == buf.length) {
					byte[] src = buf;
					if (offset == 0)
						buf = new byte[Math.min(colferSizeMax, buf.length * 4)];
					System.arraycopy(src, offset, buf, 0, i - offset);
					i -= offset;
					offset = 0;
				}
				assert i < buf.length;

				int n = in.read(buf, i, buf.length - i);
				// End of input between objects returns null, and end of input inside an object is
				// an error.
				if (n < 0) {
					if (i > offset)
						throw new InputMismatchException("colfer: pending data with EOF");
					return null;
				}
				assert n > 0;

				i += n;
			}

			return o;
		}

	}


	private void writeObject(ObjectOutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		while (true) {
			int n;
			try {
				n = marshal(buf, 0);
			} catch (BufferOverflowException e) {
				buf = new byte[4 * buf.length];
				continue;
			}
			// The int length prefix lets readObject allocate the exact buffer.
			out.writeInt(n);
			out.write(buf, 0, n);
			break;
		}
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// Java deserialization does not run this class's constructor, so defaults must be set here
		// for fields absent from the stream.
		init();
		int n = in.readInt();
		byte[] buf = new byte[n];
		in.readFully(buf);
		unmarshal(buf, 0);
	}

	private void readObjectNoData() throws ObjectStreamException {
		init();
	}

	public String getAccountNo() { return accountNo; }

	public void setAccountNo(String value) { this.accountNo = value; }

	public String getAccountType() { return accountType; }

	public void setAccountType(String value) { this.accountType = value; }

	public String getAccountName() { return accountName; }

	public void setAccountName(String value) { this.accountName = value; }

	public float getBalance() { return balance; }

	public void setBalance(float value) { this.balance = value; }

	public float getDebit() { return debit; }

	public void setDebit(float value) { this.debit = value; }

	public float getCredit() { return credit; }

	public void setCredit(float value) { this.credit = value; }


	@Override
	public final int hashCode() {
		int h = 1;
			if (accountNo != null) h = 31 * h + accountNo.hashCode();
			if (accountType != null) h = 31 * h + accountType.hashCode();
			if (accountName != null) h = 31 * h + accountName.hashCode();
			h = 31 * h + Float.floatToIntBits(balance);
			h = 31 * h + Float.floatToIntBits(debit);
			h = 31 * h + Float.floatToIntBits(credit);
		return h;
	}

	@Override
	public final boolean equals(Object o) {
		return (o instanceof Account) && equals((Account) o);
	}

	public final boolean equals(Account o) {
		return o != null
			&& (o == this || (o.getClass() == Account.class
				&& (accountNo == null ? o.accountNo == null : accountNo.equals(o.accountNo))
				&& (accountType == null ? o.accountType == null : accountType.equals(o.accountType))
				&& (accountName == null ? o.accountName == null : accountName.equals(o.accountName))
				&& balance == o.balance
				&& debit == o.debit
				&& credit == o.credit));
	}

}
