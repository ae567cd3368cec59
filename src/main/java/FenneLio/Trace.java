/*
 * Prints debug dumps of byte arrays, ints, longs and strings to standard output, but only while
 * one static flag is on. Every printHex overload ends in printHex(byte[]), which prints rows of 16
 * uppercase hex bytes followed by the same bytes as characters. The int and long helpers build
 * big-endian byte arrays and hex-encode them with KSHex.encodeUpper. The webPrintHex pair builds
 * the same dump as an HTML string with "<br>" line breaks and ignores the flag.
 */
package FenneLio;

import com.dalleria.ks.KSHex;

import java.io.Serializable;

public class Trace implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every caller in the JVM shares it; all print methods and both getHexFrom methods
	 * return early while it is false.
	 */
	private static boolean bDebugMode = false;

	public static boolean getDebugMode() {
		return bDebugMode;
	}

	public static void setDebugMode(boolean debug) {
		bDebugMode = debug;
	}

	public static void printHex(String title, byte[] input) {
		if (!getDebugMode())
			return;

		System.out.println("[" + title + "] " + input.length + "\ubc14\uc774\ud2b8");
		printHex(input);
	}

	public static void printHex(String title, byte[] input, int inOff, int len) {
		if (!getDebugMode())
			return;
		
		System.out.println("[" + title + "] " + len + "\ubc14\uc774\ud2b8");

		// Copies the slice so the whole-array printer can be reused; this throws if inOff plus len
		// runs past the end of input.
		byte[] tmp = new byte[len];
		System.arraycopy(input, inOff, tmp, 0, len);

		printHex(tmp);
	}

	public static void printHex(byte[] input) {
		if (!getDebugMode())
			return;

		int length = input.length;
		// Rows run from 0 to length/16 inclusive, so a length that is a multiple of 16 prints one
		// extra empty row; 32 bytes gives rows 0, 1 and 2, and row 2 has no bytes.
		int line = length / 16;

		System.out.println("01:02:03:04:05:06:07:08:09:10:11:12:13:14:15:16:   1234567890123456");
		System.out.println("================================================   ================");

		for (int i = 0; i <= line; i++) {
			StringBuffer d = new StringBuffer(83);
			// Number of bytes in this row; for 20 bytes, row 0 holds 16 and row 1 holds 4.
			int column = Math.min(16, length - (i * 16));

			for (int j = 0; j < column; j++) {
				// A negative byte sign-extends under >>, so the 0x0F mask keeps only the high
				// nibble; 0xAB gives 'a', which is then uppercased to 'A'.
				char hi = Character.forDigit((input[(i * 16) + j] >> 4) & 0x0F, 16);
				char lo = Character.forDigit(input[(i * 16) + j] & 0x0F, 16);
				d.append(Character.toUpperCase(hi));
				d.append(Character.toUpperCase(lo));
				d.append(':');
			}

			// Appends 17 minus column groups of three spaces, so even a full row gets a
			// three-space gap and lines up with the header.
			for (int j = 16; j >= column; j--)
				d.append("   ");

			for (int j = 0; j < column; j++) {
				// The cast sign-extends, so bytes 0x80 to 0xFF become chars from U+FF80 upward and
				// are printed as-is; only 0x00 to 0x1F and 0x7F become '.'.
				char tmp = (char) input[(i * 16) + j];
				if (Character.isISOControl(tmp))
					d.append('.');
				else
					d.append((char) input[(i * 16) + j]);
			}

			System.out.println(d);
		}
		System.out.println("");
	}

	public static void printLong(String title, long input) {
		if (!getDebugMode())
			return;

		System.out.println("[" + title + "] " + getHexFromLong(input));
	}

	public static void printInt(String title, int input) {
		if (!getDebugMode())
			return;

		System.out.println("[" + title + "] " + getHexFromInt(input));
	}
	
	public static void printInt(String title, int[] input) {
		if (!getDebugMode())
			return;
		
		printInt(title, input, input.length);
	}

	public static void printInt(String title, int[] input, int len) {
		if (!getDebugMode())
			return;

		System.out.println("[" + title + "] " + len + " intbyte");	
		printInt(input, len);
	}	

	public static void printInt(int[] input, int len) {
		if (!getDebugMode())
			return;

		for (int i = 0; i < len; i++) {
			System.out.println("[" + i + "] " + getHexFromInt(input[i]) + " : " + input[i]);
			if (((i + 1) % 10) == 0)
				System.out.println("");
		}

		System.out.println("");
	}

	/**
	 * Returns null when debug mode is off; otherwise bytes are big-endian, e.g. 0x12345678 gives
	 * 12 34 56 78.
	 */
	public static String getHexFromInt(int value) {
		if (!getDebugMode())
			return null;

		byte[] b = new byte[4];
		b[0] = (byte) ((value & 0xFF000000) >>> 24);
		b[1] = (byte) ((value & 0x00FF0000) >>> 16);
		b[2] = (byte) ((value & 0x0000FF00) >>> 8);
		b[3] = (byte) (value & 0x000000FF);
		return KSHex.encodeUpper(b);
	}

	public static String getHexFromLong(long value) {
		if (!getDebugMode())
			return null;

		byte[] b = new byte[8];
		b[0] = (byte) ((value & 0xFF00000000000000L) >>> 56);
		b[1] = (byte) ((value & 0x00FF000000000000L) >>> 48);
		b[2] = (byte) ((value & 0x0000FF0000000000L) >>> 40);
		b[3] = (byte) ((value & 0x000000FF00000000L) >>> 32);
		b[4] = (byte) ((value & 0x00000000FF000000L) >>> 24);
		b[5] = (byte) ((value & 0x0000000000FF0000L) >>> 16);
		b[6] = (byte) ((value & 0x000000000000FF00L) >>> 8);
		b[7] = (byte) (value & 0x00000000000000FFL);
		return KSHex.encodeUpper(b);
	}

	public static String webPrintHex(String title, byte[] input) {
		String str;
		int iLen = input.length;

		str = "[" + title + "] " + iLen + "\ubc14\uc774\ud2b8\n<br>";
		str += webPrintHex(input);
		return str;
	}

	/**
	 * Same row layout and padding as printHex(byte[]), with "\n<br>" after each header line and
	 * row.
	 */
	public static String webPrintHex(byte[] input) {
		String str;
		int length = input.length;
		int line = length / 16;

		str = "01:02:03:04:05:06:07:08:09:10:11:12:13:14:15:16:   1234567890123456\n<br>";
		str += "================================================   ================\n<br>";

		for (int i = 0; i <= line; i++) {
			StringBuffer d = new StringBuffer(83);
			int column = Math.min(16, length - (i * 16));

			for (int j = 0; j < column; j++) {
				char hi = Character.forDigit((input[(i * 16) + j] >> 4) & 0x0F, 16);
				char lo = Character.forDigit(input[(i * 16) + j] & 0x0F, 16);
				d.append(Character.toUpperCase(hi));
				d.append(Character.toUpperCase(lo));
				d.append(':');
			}

			for (int j = 16; j >= column; j--)
				d.append("   ");

			for (int j = 0; j < column; j++) {
				char tmp = (char) input[(i * 16) + j];
				if (Character.isISOControl(tmp))
					d.append('.');
				else
					d.append((char) input[(i * 16) + j]);
			}

			str += d;
			str += "\n<br>";
		}

		return str;
	}

	public static void printString(String title, String buf) {
		if (!getDebugMode())
			return;

		// buf.length() counts chars, not encoded bytes, and a null buf throws
		// NullPointerException.
		System.out.println("[" + title + "] = " + buf + " " + buf.length() + "\ubc14\uc774\ud2b8");
	}
}
