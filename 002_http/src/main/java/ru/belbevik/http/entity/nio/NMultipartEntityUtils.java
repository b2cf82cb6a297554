package ru.belbevik.http.entity.nio;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Random;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MinimalField;

/**
 * Encodes boundaries and part headers the way HttpMultipart.writeTo writes them, so the produced
 * bytes match HttpMultipart.getTotalLength().
 */
public class NMultipartEntityUtils {

	/**
	 * 64 characters, each drawn with equal chance.
	 */
	private static final char[] BOUNDARY_CHARS =
			"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/**
	 * Constant buffers, one set per entity so that entities produced on different threads do not
	 * share positions. They are rewound after each write.
	 */
	protected final ByteBuffer CR_LF = encode("\r\n", MIME.DEFAULT_CHARSET);
	protected final ByteBuffer TWO_DASHES = encode("--", MIME.DEFAULT_CHARSET);

	protected static String generateBoundary() {
		Random random = new Random();
		// nextInt(11) is 0 to 10, so a boundary has 30 to 40 characters.
		char[] boundary = new char[30 + random.nextInt(11)];
		for (int i = 0; i < boundary.length; i++) {
			boundary[i] = BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)];
		}
		return new String(boundary);
	}

	protected static String generateContentType(String boundary, Charset charset) {
		// Boundary "abc" with UTF-8 gives "multipart/form-data; boundary=abc; charset=UTF-8"; a
		// null charset leaves the parameter out.
		return "multipart/form-data; boundary=" + boundary + (charset != null ? "; charset=" + charset.name() : "");
	}

	/**
	 * Returns a buffer positioned at zero, ready to be written.
	 */
	protected static ByteBuffer encode(String string, Charset charset) {
		// Charset.encode replaces characters the charset cannot map instead of failing.
		return charset.encode(string);
	}

	/**
	 * Queues the part's header lines and the blank line after them: every field in US-ASCII in
	 * STRICT mode; only Content-Disposition, and Content-Type for a body with a file name, in the
	 * multipart's charset in BROWSER_COMPATIBLE mode.
	 */
	protected void encodePartHeader(FormBodyPart part, HttpMultipartMode mode, Charset charset, List<ByteBuffer> out) {
		if (mode == HttpMultipartMode.BROWSER_COMPATIBLE) {
			encodeField(part.getHeader().getField(MIME.CONTENT_DISPOSITION), charset, out);
			if (part.getBody().getFilename() != null) {
				encodeField(part.getHeader().getField(MIME.CONTENT_TYPE), charset, out);
			}
		} else {
			for (MinimalField field : part.getHeader()) {
				encodeField(field, MIME.DEFAULT_CHARSET, out);
			}
		}
		// The blank line that ends the part's headers.
		out.add(CR_LF);
	}

	private void encodeField(MinimalField field, Charset charset, List<ByteBuffer> out) {
		out.add(encode(field.getName(), charset));
		// The separator is always ASCII, whatever charset the name and value use.
		out.add(encode(": ", MIME.DEFAULT_CHARSET));
		out.add(encode(field.getBody(), charset));
		// The same CR_LF buffer can appear several times in one list, so it has to be rewound
		// after each write before its next use.
		out.add(CR_LF);
	}
}
