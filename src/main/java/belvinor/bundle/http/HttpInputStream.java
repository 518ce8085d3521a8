package belvinor.bundle.http;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.servlet.ServletInputStream;

public class HttpInputStream extends ServletInputStream {
	private InputStream inputStream;
	FileOutputStream fos;
	boolean chunked = false;
	boolean read = false;
	int limit = -1;
	int bytesRead;  // number of bytes read since the limit was set


	public HttpInputStream(InputStream inputStream) {
		super();
		this.inputStream = inputStream;
	}
	
	
	public int read() throws IOException {
		try {
			if(limit != -1) { // if read limit was set
				if(bytesRead < limit) {
					bytesRead++;
					return inputStream.read();
				} else {
					return -1;
				}
			} else {
				return inputStream.read();
			}
		} catch(InterruptedIOException e) {
			// read timeout
			return -1;
		}
	}

	public int read(byte[] buf) throws IOException {
		try {
			return read(buf, 0, buf.length);
		} catch(InterruptedIOException e) {
			// read timeout
			return -1;
		}
	}
	
	public int read(byte[] buf, int start, int len) throws IOException {
		try {
			if(limit != -1) { // if read limit was set
				if(bytesRead == limit) { // limit reached
					return -1;
				}
				if(bytesRead + len > limit) {
					len = limit - bytesRead; // read only up to the limit
				}
				int ret = inputStream.read(buf, start, len);
				if(ret > 0) {
					bytesRead += ret;
				}
				return ret;
			} else {
				return inputStream.read(buf, start, len);
			}
		} catch(InterruptedIOException e) {
			// read timeout
			return -1;
		}
	}

	public int readLine(byte[] buf, int start, int len) throws IOException {
		if(len <= 0) {
			return 0;
		}
		int count = 0;
		int readByte;
		while((readByte = read()) != -1) {
			buf[start++] = (byte)readByte;
			count++;
			if(readByte == '\n' || count == len) { // '\n' is found or read length equals to len
				break;
			}
		}

		return count > 0 ? count : -1;
	}
	
	
	void setLimit(int limit) {
		this.bytesRead = 0;
		this.limit = limit;
	}
}
