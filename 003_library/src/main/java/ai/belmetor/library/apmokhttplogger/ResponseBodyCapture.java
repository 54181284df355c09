/*
 * Buffers a whole OkHttp response body inside its source so that its size and text can be read
 * while the body stays readable for the caller. getBodyString decodes a clone of that buffer as
 * UTF-8, or returns a placeholder when BodyBufferHelper rejects the size.
 */
package ai.belmetor.library.apmokhttplogger;

import ai.belmetor.library.networkv2.BodyBufferHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

class ResponseBodyCapture {

    private final Buffer buffer;


    public ResponseBodyCapture(ResponseBody body) throws IOException {
        BufferedSource source = body.source();
        source.request(Integer.MAX_VALUE); // Buffer the entire body.
        buffer = source.getBuffer();
    }

    public long getBufferSize() {
        return buffer.size();
    }

    public String getBodyString() {
        if (!BodyBufferHelper.isBodySizeAllowed(buffer.size())) {
            return "Body omitted due to its large size > 1MB";
        }

        Charset charset = Charset.forName("UTF-8");


        // Reading a clone leaves the shared buffer intact for whoever consumes the response body
        // next.
        return buffer.clone().readString(charset);
    }
}
