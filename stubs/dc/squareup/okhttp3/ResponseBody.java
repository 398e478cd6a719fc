package dc.squareup.okhttp3;

import java.io.InputStream;

/**
 * Stand-in for the host's relocated OkHttp response body; wraps the real okhttp3.ResponseBody.
 */
public class ResponseBody {
  private final okhttp3.ResponseBody body;

  ResponseBody(okhttp3.ResponseBody body) {
    this.body = body;
  }

  public InputStream byteStream() {
    return body.byteStream();
  }

  public long contentLength() {
    return body.contentLength();
  }
}
