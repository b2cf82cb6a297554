/*
 * Tests for NMultipartEntity: a real upload through BasicHttpClient to a TestServer, plus direct
 * calls to produceContent with HttpCore NIO encoders over in-memory channels. Each time the bytes
 * from writeTo are the reference: the server must receive them unchanged with a matching
 * Content-Length, and a chunked stream decoded back must equal them. One test shows that
 * produceContent returns when the channel accepts nothing and resumes on later calls; another that
 * an empty text part is refused only once content is produced.
 */
package ru.belbevik.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.nio.codecs.ChunkDecoder;
import org.apache.http.impl.nio.codecs.ChunkEncoder;
import org.apache.http.impl.nio.codecs.LengthDelimitedEncoder;
import org.apache.http.impl.nio.reactor.SessionInputBufferImpl;
import org.apache.http.impl.nio.reactor.SessionOutputBufferImpl;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;

import ru.belbevik.http.entity.nio.NMultipartEntity;

public class NMultipartUploadTest {

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  @Test
  public void uploadsTextAndFilePartsInBothModes() throws Exception {
    // Fourteen bytes, "file contents\n", deleted when the JVM exits.
    File file = File.createTempFile("upload", ".txt");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write("file contents\n".getBytes(UTF_8));
    out.close();
    TestServer server = new TestServer("127.0.0.1");
    BasicHttpClient client = new BasicHttpClient();
    try {
      // Every HttpMultipartMode is tried; STRICT goes by POST, the others by PUT.
      for (HttpMultipartMode mode : HttpMultipartMode.values()) {
        // No boundary is given, so one is generated; UTF-8 is the multipart charset used for the
        // non-ASCII file name.
        NMultipartEntity entity = new NMultipartEntity(mode, null, UTF_8);
        entity.addPart("text", new StringBody("text value"));
        entity.addPart("file", new FileBody(file, "отчёт.txt", "text/plain", null));
        assertTrue(entity.isRepeatable());
        assertFalse(entity.isChunked());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The entity is repeatable, so writing it here for the reference bytes still leaves it
        // able to be sent below.
        entity.writeTo(expected);

        TestServer.Listener listener = new TestServer.Listener();
        HttpRequestFuture future = mode == HttpMultipartMode.STRICT
          ? client.post(server.url("/upload"), entity) : client.put(server.url("/upload"), entity);
        future.setListener(listener);
        assertEquals("finished 200", listener.next());

        TestServer.Request request = server.requests.get(server.requests.size() - 1);
        assertArrayEquals(expected.toByteArray(), request.body);
        assertEquals(String.valueOf(expected.size()), request.headers.getFirst("Content-Length"));
        String contentType = request.headers.getFirst("Content-Type");
        assertEquals(entity.getContentType().getValue(), contentType);
        // Pulls the boundary value out of the Content-Type header, up to the next ';' or the end.
        String boundary = contentType.replaceAll(".*boundary=([^;]*).*", "$1");
        // Splitting on "--" plus the boundary gives four pieces: the empty preamble, the text
        // part, the file part and the closing "--\r\n".
        String[] parts = new String(request.body, UTF_8).split("--" + boundary);
        assertEquals(4, parts.length);
        assertTrue(parts[1].contains("name=\"text\"") && parts[1].endsWith("\r\n\r\ntext value\r\n"));
        assertTrue(parts[2].contains("name=\"file\"") && parts[2].endsWith("\r\n\r\nfile contents\n\r\n"));
        // In STRICT mode the header is encoded in US-ASCII, which cannot carry the non-ASCII name
        // as is, so the exact filename string only appears in BROWSER_COMPATIBLE mode.
        assertEquals(mode == HttpMultipartMode.BROWSER_COMPATIBLE, parts[2].contains("filename=\"отчёт.txt\""));
        assertEquals("--\r\n", parts[3]);
      }
    } finally {
      client.shutdown(1000);
      server.stop();
    }
  }

  @Test
  public void emptyTextPartIsRefusedWhenProduced() throws Exception {
    NMultipartEntity entity = new NMultipartEntity();
    entity.addPart("empty", new StringBody(""));
    BasicHttpParams params = new BasicHttpParams();
    // The encoder is limited to the entity's own reported length, and its channel discards
    // everything into a byte array.
    LengthDelimitedEncoder encoder = new LengthDelimitedEncoder(Channels.newChannel(new ByteArrayOutputStream()),
      new SessionOutputBufferImpl(1024, 128, params), new HttpTransportMetricsImpl(), entity.getContentLength());
    try {
      entity.produceContent(encoder, null);
      fail();
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().contains("known content length"));
    }
  }

  @Test
  public void waitsForAFullChannelAndEndsAChunkedBody() throws Exception {
    NMultipartEntity entity = new NMultipartEntity();
    // 100000 zero bytes, far above the 1024-byte session buffer, so producing the body takes many
    // calls.
    entity.addPart("data", new ByteArrayBody(new byte[100000], "data.bin"));
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    entity.writeTo(expected);
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // room[0] caps the bytes each write may take: 0 acts as a socket with a full send buffer,
    // Integer.MAX_VALUE as one with unlimited space.
    final int[] room = {0};
    WritableByteChannel channel = new WritableByteChannel() {
      public int write(ByteBuffer src) {
        byte[] bytes = new byte[Math.min(room[0], src.remaining())];
        src.get(bytes);
        sent.write(bytes, 0, bytes.length);
        return bytes.length;
      }
      public boolean isOpen() {
        return true;
      }
      public void close() {
      }
    };
    BasicHttpParams params = new BasicHttpParams();
    SessionOutputBufferImpl buffer = new SessionOutputBufferImpl(1024, 128, params);
    ChunkEncoder encoder = new ChunkEncoder(channel, buffer, new HttpTransportMetricsImpl());
    // The channel takes nothing, as a socket whose send buffer is full: the call has to return.
    entity.produceContent(encoder, null);
    assertFalse(encoder.isCompleted());
    room[0] = Integer.MAX_VALUE;
    // At most 1000 calls, each producing what the encoder accepts, until the encoder reports the
    // chunked body complete.
    for (int i = 0; i < 1000 && !encoder.isCompleted(); i++) {
      entity.produceContent(encoder, null);
    }
    assertTrue(encoder.isCompleted());
    // Pushes out bytes still held in the session buffer, including the final chunk, so sent holds
    // the whole stream.
    buffer.flush(channel);

    ChunkDecoder decoder = new ChunkDecoder(Channels.newChannel(new ByteArrayInputStream(sent.toByteArray())),
      new SessionInputBufferImpl(1024, 128, params), new HttpTransportMetricsImpl());
    // One byte more than expected, so any surplus decoded byte would show up in the position
    // check.
    ByteBuffer body = ByteBuffer.allocate(expected.size() + 1);
    while (!decoder.isCompleted() && decoder.read(body) >= 0) {
    }
    assertEquals(expected.size(), body.position());
    assertArrayEquals(expected.toByteArray(), Arrays.copyOf(body.array(), body.position()));
  }
}
