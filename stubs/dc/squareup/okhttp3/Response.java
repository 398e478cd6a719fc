package dc.squareup.okhttp3;

/**
 * Stand-in for the host's relocated OkHttp response; wraps the real okhttp3.Response.
 */
public class Response {
  private final okhttp3.Response response;

  Response(okhttp3.Response response) {
    this.response = response;
  }

  public boolean isSuccessful() {
    return response.isSuccessful();
  }

  public ResponseBody body() {
    return response.body() == null ? null : new ResponseBody(response.body());
  }

  public void close() {
    response.close();
  }
}
