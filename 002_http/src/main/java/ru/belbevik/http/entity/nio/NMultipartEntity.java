/*
 * Produces a multipart/form-data body through a non-blocking ContentEncoder. Parts are added to an
 * HttpMultipart; produceContent, called again while the encoder accepts data, queues byte buffers
 * for each part's delimiter line and header, streams the part's body through an
 * NContentBodyWriter, adds a CRLF, and ends with the closing delimiter. Progress lives in
 * pendingBuffers, pendingParts and partBodyWriter between calls; finish clears them so a later
 * produceContent starts over. Blocking output instead goes through writeTo, which hands off to
 * HttpMultipart.
 */
package ru.belbevik.http.entity.nio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.entity.ProducingNHttpEntity;

public class NMultipartEntity extends NMultipartEntityUtils implements ProducingNHttpEntity {

	private final HttpMultipart multipart;
	private final Header contentType;
	
	private long length;
	/**
	 * Set by the constructor and by addPart, so getContentLength recomputes the total only after
	 * the part list has changed.
	 */
	private volatile boolean dirty;
	
	private final ByteBuffer boundary;
	
	private List<ByteBuffer> pendingBuffers;
	private List<FormBodyPart> pendingParts;
	private NContentBodyWriter partBodyWriter;
	private boolean closingDelimiterQueued;

	public NMultipartEntity(final HttpMultipartMode mode,
			final String boundary, final Charset charset) {
		super();
		this.multipart = new HttpMultipart("form-data", charset != null ? charset : MIME.DEFAULT_CHARSET,
				boundary != null ? boundary : generateBoundary());
		this.multipart.setMode(mode != null ? mode : HttpMultipartMode.STRICT);
		this.contentType = new BasicHeader("Content-Type", generateContentType(multipart.getBoundary(), multipart.getCharset()));
		this.dirty = true;
		// Encoded once and queued again for every delimiter, which is why written buffers are
		// rewound below.
		this.boundary = encode(this.multipart.getBoundary(), this.multipart.getCharset());
	}

	public NMultipartEntity(final HttpMultipartMode mode) {
		this(mode, null, null);
	}

	public NMultipartEntity() {
		this(HttpMultipartMode.STRICT, null, null);
	}

	public void addPart(final FormBodyPart bodyPart) {
		multipart.addBodyPart(bodyPart);
		dirty = true;
	}

	public void addPart(final String name, final ContentBody contentBody) {
		addPart(new FormBodyPart(name, contentBody));
	}

	public void produceContent(ContentEncoder encoder, IOControl ioctrl) throws IOException {
		// A null queue marks the start of a run; the part list is copied now, so parts added
		// during the run are not sent in it.
		if (pendingBuffers == null) {
			pendingBuffers = new LinkedList<ByteBuffer>();
			pendingParts = new LinkedList<FormBodyPart>(multipart.getBodyParts());
			closingDelimiterQueued = false;
		}
		
		// Buffers go out in order; on a partial write the buffer stays at the head with its
		// position advanced, and the next call resumes it.
		while (pendingBuffers.size() > 0 && !encoder.isCompleted()) {
			ByteBuffer buffer = pendingBuffers.get(0);
			encoder.write(buffer);
			if (buffer.hasRemaining()) {
				return;
			}
			pendingBuffers.remove(0);
			// Shared buffers such as the boundary are queued many times, so rewinding puts
			// position back to 0 and the next queueing sends the full contents again.
			buffer.rewind();
		}
		if (encoder.isCompleted()) {
			return;
		}
		// The body is written only after every queued delimiter and header buffer has been sent.
		if (partBodyWriter != null) {
			boolean done = partBodyWriter.encodeTo(encoder);
			if (done) {
				pendingBuffers.add(CR_LF);
				partBodyWriter.close();
				partBodyWriter = null;
			} else {
				// The encoder takes no more for now; the next call goes on with this body.
				return;
			}
		}
		if (partBodyWriter == null) {
			if (pendingParts.size() > 0) {
				pendingBuffers.add(TWO_DASHES);
				pendingBuffers.add(boundary);
				pendingBuffers.add(CR_LF);
				FormBodyPart part = pendingParts.remove(0);
				// The header buffers are appended to the queue; the body writer made next is used
				// only once they have been drained.
				encodePartHeader(part, multipart.getMode(), multipart.getCharset(), pendingBuffers);
				partBodyWriter = NContentBodyWriter.createWriter(part.getBody());
			} else if (!closingDelimiterQueued) {
				// With no parts left, the closing delimiter is boundary plus two dashes, then
				// CRLF. It is queued once.
				pendingBuffers.add(TWO_DASHES);
				pendingBuffers.add(boundary);
				pendingBuffers.add(TWO_DASHES);
				pendingBuffers.add(CR_LF);
				closingDelimiterQueued = true;
			}
		}
		
		// For one part, successive passes send the delimiter and header, then the body, then its
		// CRLF, then the closing delimiter, after which all three checks hold and the encoder is
		// completed.
		if (pendingBuffers.size() <= 0 && pendingParts.size() <= 0 && partBodyWriter == null) {
			finish();
			encoder.complete();
		} else {
			// Each recursion either writes queued data or returns once the encoder stops taking
			// bytes.
			produceContent(encoder, ioctrl);
		}
	}

	public void finish() throws IOException {
		pendingBuffers = null;
		pendingParts = null;
		// Closes a body writer left open when a run ends early.
		if (partBodyWriter != null) {
			partBodyWriter.close();
		}
		partBodyWriter = null;
	}
	
	public void writeTo(final OutputStream outstream) throws IOException {
		multipart.writeTo(outstream);
	}
	
	public boolean isChunked() {
		return !isRepeatable();
	}

	public boolean isStreaming() {
		return !isRepeatable();
	}

	/**
	 * A body reporting a negative length makes the entity non-repeatable, and so chunked and
	 * streaming; with no parts it counts as repeatable.
	 */
	public boolean isRepeatable() {
		for (FormBodyPart part : multipart.getBodyParts()) {
			ContentBody body = part.getBody();
			if (body.getContentLength() < 0) {
				return false;
			}
		}
		return true;
	}

	public long getContentLength() {
		if (dirty) {
			length = multipart.getTotalLength();
			dirty = false;
		}
		return length;
	}

	public Header getContentType() {
		return contentType;
	}

	public Header getContentEncoding() {
		return null;
	}

	public InputStream getContent() throws IOException, IllegalStateException {
		// Content is only available through produceContent or writeTo.
		throw new UnsupportedOperationException("NMultipartEntity does not implement #getContent()");
	}

	public void consumeContent() throws IOException {
	}

}
