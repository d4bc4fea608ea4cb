package com.xj.anylogic.engine.internal;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class ObfuscatedString {
	private static final String UTF8 = new String(new char[] { 'U', 'T', 'F', '8' });

	/**
	 * Packs up to eight bytes starting at offset into a long, with the lowest index in the low
	 * byte. Past the end of the array the upper bytes stay zero, so {0x41, 0x42} gives 0x4241.
	 */
	private static final long toLong(byte[] a, int offset) {
		long result = 0;
		for (int i = Math.min(a.length, offset + 8); --i >= offset;) {
			result <<= 8;
			result |= a[i] & 0xff;
		}
		return result;
	}

	/**
	 * Inverse of toLong: writes the low byte first and stops at the end of the array.
	 */
	private static final void toBytes(long value, byte[] a, int offset) {
		for (int i = offset, max = Math.min(a.length, offset + 8); i < max; i++) {
			a[i] = (byte) value;
			value >>= 8;
		}
	}

	public static String obfuscate(String s) {
		// The constructor cuts its text at the first NUL, so input that contains one could not
		// come back intact.
		if (s.indexOf(0) != -1) {
			throw new IllegalArgumentException(new ObfuscatedString(new long[] { 2598583114197433456L,
					-2532951909540716745L, 1850312903926917213L, -7324743161950196342L,
					3319654553699491298L }).toString());
		}
		byte[] a;
		try {
			a = s.getBytes(UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		Random r = new Random();
		long seed;
		do {
			seed = r.nextLong();
		} while (seed == 0);
		// Re-seeding makes the XOR stream reproducible from the seed, which is written as the
		// first literal.
		r = new Random(seed);
		StringBuffer buf = new StringBuffer(new ObfuscatedString(new long[] { -6733388613909857970L,
				-557652741307719956L, 563088487624542180L, 5623833171491374716L,
				-2309350771052518321L, 2627844803624578169L }).toString());
		appendHexLiteral(buf, seed);
		// Each 8-byte chunk is XORed with the next long, and a short last chunk is zero-padded, so
		// "abc" takes one whole long.
		for (int i = 0, n = a.length; i < n; i += 8) {
			long x = r.nextLong();
			long v = toLong(a, i) ^ x;
			buf.append(", ");
			appendHexLiteral(buf, v);
		}
		buf.append(new ObfuscatedString(new long[] { 4756003162039514438L, -7241174029104351587L,
				2576762727660584163L, 2432800632635846553L }).toString());
		buf.append(s.replaceAll("\\\\",
				new ObfuscatedString(new long[] { 7866777055383403009L, -5101749501440392498L }).toString())
				.replaceAll("\"",
						new ObfuscatedString(new long[] { -8797265930671803829L, -5738757606858957305L })
								.toString()));
		buf.append(new ObfuscatedString(new long[] { -4228881123273879289L, 1823585417647083411L }).toString());
		return buf.toString();
	}

	private static final void appendHexLiteral(StringBuffer buf, long value) {
		buf.append("0x");
		String s = Long.toHexString(value).toUpperCase();
		buf.append(s);
		buf.append('L');
	}

	private final String s;

	public ObfuscatedString(long[] a) {
		int n = a.length;
		// A seed plus n-1 words yields 8*(n-1) bytes, so a one-element array decodes to an empty
		// string.
		byte[] b = new byte[8 * (n - 1)];
		long seed = a[0];
		Random r = new Random(seed);
		for (int i = 1; i < n; i++) {
			long x = r.nextLong();
			toBytes(a[i] ^ x, b, 8 * (i - 1));
		}
		String s;
		try {
			s = new String(b, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		int index = s.indexOf(0);
		this.s = index == -1 ? s : s.substring(0, index);
	}

	@Override
	public String toString() {
		return s;
	}
}
