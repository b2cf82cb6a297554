/*
 * Turns a MIME content body into data that can be pushed into a non-blocking ContentEncoder over
 * several calls. File bodies are streamed from a FileChannel, with the read offset kept between
 * calls. Any other body is first written whole into a heap ByteBuffer sized by its content length,
 * then drained from that buffer. encodeTo returns true once everything is out, and close releases
 * any open channel.
 */
package ru.belbevik.http.entity.nio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.ContentEncoderChannel;
import org.apache.http.nio.FileContentEncoder;

public class NContentBodyWriter {

	private final ByteBuffer buffer;
	
	public NContentBodyWriter(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	/**
	 * A FileBody gets a writer that opens its file lazily; any other body is encoded into memory
	 * right here, so the length checks in encodeBody throw from this call.
	 */
	public static NContentBodyWriter createWriter(ContentBody body) throws IOException {
		if (body instanceof FileBody) {
			return new FileWriter(((FileBody) body).getFile());
		} else {
			return new NContentBodyWriter(encodeBody(body));
		}
	}
	
	/**
	 * The encoder may take only part of the buffer, but the buffer's position advances, so the
	 * next call resumes where this one stopped.
	 */
	public boolean encodeTo(ContentEncoder encoder) throws IOException {
		encoder.write(buffer);
		return !buffer.hasRemaining();
	}
	
	public void close() {
	}
	
	public static ByteBuffer encodeBody(ContentBody body) throws IOException {
		long contentLength = body.getContentLength();
		// Both an unknown length (negative) and a zero length are rejected, since the whole body
		// must fit a buffer of exactly this size.
		if (contentLength <= 0) {
			throw new IllegalArgumentException("NContentBodyWriter does not support bodies without known content length.");
		}
		// ByteBuffer capacity is an int, so larger bodies cannot be held.
		if (contentLength > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("NContentBodyWriter does not support bodies with very large content length.");
		}

		ByteBuffer buffer = ByteBuffer.allocate((int) contentLength);
		body.writeTo(new ByteBufferOutputStream(buffer));
		// Flipping sets position to 0 and limit to the bytes written, e.g. a 10-byte body gives
		// position 0 and limit 10, ready for encodeTo.
		buffer.flip();
		
		return buffer;
	}
	
	/**
	 * Writes go straight into the fixed buffer, so a body writing more than its reported length
	 * makes the buffer throw an overflow.
	 */
	static class ByteBufferOutputStream extends OutputStream {

		private final ByteBuffer buffer;

		public ByteBufferOutputStream(ByteBuffer buffer) {
			super();
			this.buffer = buffer;
		}

		@Override
		public void write(int oneByte) throws IOException {
			buffer.put((byte) oneByte);
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			buffer.put(bytes);
		}

		@Override
		public void write(byte[] bytes, int offset, int length)
				throws IOException {
			buffer.put(bytes, offset, length);
		}

	}
	
	private static class FileWriter extends NContentBodyWriter {
		
		private final File file;
		private FileChannel fileChannel;
		private long written;
		
		public FileWriter(File file) {
			// No buffer is needed because both encodeTo and close are overridden.
			super(null);
			this.file = file;
		}
		
		@Override
		public boolean encodeTo(ContentEncoder encoder) throws IOException {
			if (fileChannel == null) {
				FileInputStream in = new FileInputStream(file);
				fileChannel = in.getChannel();
				written = 0;
			}
			long transferred;
			// A FileContentEncoder can take bytes from the channel directly; otherwise transferTo
			// sends them through the encoder wrapped as a writable channel. Long.MAX_VALUE asks
			// for as much as it will accept.
			if (encoder instanceof FileContentEncoder) {
				transferred = ((FileContentEncoder) encoder).transfer(fileChannel, written, Long.MAX_VALUE);
			} else {
				transferred = fileChannel.transferTo(written, Long.MAX_VALUE, new ContentEncoderChannel(encoder));
			}
			if (transferred > 0) {
				written += transferred;
			}
			// For a 5000-byte file, a first call moving 4096 bytes returns false and a second
			// moving 904 returns true.
			return written >= fileChannel.size();
		}
		
		@Override
		public void close() {
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException ignored) {
				}
				// Clearing the field makes close safe to repeat and makes a later encodeTo reopen
				// the file from offset 0.
				fileChannel = null;
			}
		}
		
	}


}
