/*
 * Wraps the response's raw stream and calls sendHeaders before each write, flush and close, so
 * headers go out ahead of any body bytes. It also counts down a set content length and flushes
 * once it is used up.
 */
package belvinor.bundle.http;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class HttpOutputStream extends ServletOutputStream{

    private OutputStream out;
    private HttpResponse httpResponse;
    /**
     * -1 means no length is tracked.
     */
    private int contentLength = -1;

    public HttpOutputStream(OutputStream out, HttpResponse httpResponse){
	this.out = out;
	this.httpResponse = httpResponse;
    }

    public void write(int ch) throws IOException{
	httpResponse.sendHeaders();
	out.write(ch);
	checkContentLength(1);
    }

    public void write(byte[] b) throws IOException{
	httpResponse.sendHeaders();
	out.write(b);
	checkContentLength(b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException{
	httpResponse.sendHeaders();
	out.write(b, off, len);
	checkContentLength(len);
    }

    public void flush() throws IOException{
	httpResponse.sendHeaders();
	out.flush();
    }

    public void close() throws IOException{
	httpResponse.sendHeaders();
	out.close();
    }

    void setContentLength(int length){
	contentLength = length;
    }

    /**
     * Counts only while the length is positive. With 10, writes of 4 then 6 reach 0, reset it to
     * -1 and flush. Writes of 4 then 8 leave -2, and counting stops without a flush.
     */
    private void checkContentLength(int length) throws IOException {
	if(contentLength > 0){
		contentLength -= length;
		if(contentLength == 0) {
			contentLength = -1;
			out.flush();
		}
	}
    }
}
