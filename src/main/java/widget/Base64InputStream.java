package widget;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {
	private final InputStream source;

	private int bitBuffer;

	private int bitCount;

	private boolean eof = false;

	public Base64InputStream(InputStream source) {
		this.source = source;
	}

	public void close() throws IOException {
		source.close();
	}

	/**
	 * Packs up to four alphabet characters into 24 bits, starting from bit 23. '=' counts toward
	 * the four but adds no bits. Other characters are skipped.
	 */
	private void fillBuffer() throws IOException {
		bitCount = 0;
		bitBuffer = 0;
		int n = 0;
		while (!eof && n < 4) {
			int b = source.read();
			if (b == -1)
				eof = true;
			else if (b == '=')
				++n;
			else {
				byte v;
				if (b < AppMain.base64Values.length && (v = AppMain.base64Values[b]) != -1) {
					++n;
					bitBuffer |= (v & 0xFF) << (18 - bitCount);
					bitCount += 6;
				}
			}
		}
	}

	public int read() throws IOException {
		if (bitCount < 8)
			fillBuffer();
		if (bitCount < 8)
			return -1; //EOF
		// The oldest undelivered byte always sits in bits 23..16.
		int result = (bitBuffer >>> 16) & 0xFF;
		bitBuffer <<= 8;
		bitCount -= 8;
		return result;
	}
}
