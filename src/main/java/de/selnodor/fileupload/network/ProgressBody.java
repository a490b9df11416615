/*
 * Wraps a multipart content body so that its bytes pass through ProgressOutputStream. That stream
 * reports progress as a percentage to a listener and checks the owning client for cancellation
 * before each chunk of an array write. Filename, charset and transfer encoding come from the
 * wrapped body, but the content length is the caller's value, and progress is measured against it.
 */
package de.selnodor.fileupload.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

import de.selnodor.errors.NetworkException;
import de.selnodor.net.WebClient;
import de.selnodor.shared.util.ProgressListener;

public class ProgressBody extends AbstractContentBody {
	private ContentBody content;
	private final long length;
	private final WebClient client;
	private ProgressListener listener;

	public ProgressBody(String mimeType, ContentBody content, ProgressListener listener, WebClient client, long length) {
		super(mimeType);
		this.content = content;
		this.listener = listener;
		this.client = client;
		this.length = length;
	}

	@Override
	public String getFilename() {
		return content.getFilename();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Every writeTo call makes a new stream, so the byte counter starts again at 0.
		content.writeTo(new ProgressOutputStream(out, listener));
	}

	@Override
	public String getCharset() {
		return content.getCharset();
	}

	@Override
	public long getContentLength() {
		return length;
	}

	@Override
	public String getTransferEncoding() {
		return content.getTransferEncoding();
	}

	public class ProgressOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long bytesWritten;

		public ProgressOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			bytesWritten = 0;
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			bytesWritten++;
			// Percent of getContentLength, clamped to 0..100; for example, 500 of 2000 bytes gives
			// 25, and a length of 0 gives an infinite quotient that reports 100.
			listener.onProgress((int) Math.min(
					Math.max((bytesWritten / (float) getContentLength() * 100f), 0), 100));
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			// writes in chunks of 1024 bytes, checking for cancellation before each chunk
			int copied = 1024;
			// The test is strictly greater, so a 1024-byte write skips the loop and goes out as
			// the tail. Example with 2500 bytes and a content length of 2500: chunks of 1024 and
			// 1024 report 40 and 81, then the 452-byte tail brings the final report to 100.
			while (length > copied) {
				if(client.isCancelled())
					throw new NetworkException();
				out.write(buffer, offset, copied);
				bytesWritten += copied;
				listener.onProgress((int) Math.min(
						Math.max((bytesWritten / (float) getContentLength() * 100F), 0), 100));
				offset += copied;
				length -= copied;
			}
			if (length > 0) {
				if(client.isCancelled())
					throw new NetworkException();
				out.write(buffer, offset, length);
				bytesWritten += length;
			}
			listener.onProgress((int) Math.min(
					Math.max((bytesWritten / (float) getContentLength() * 100F), 0), 100));
		}
	}
}
