package dc.squareup.okhttp3;

/**
 * Stand-in for the host's relocated OkHttp request; wraps the real okhttp3.Request.
 */
public class Request {
  final okhttp3.Request request;

  Request(okhttp3.Request request) {
    this.request = request;
  }

  public static class Builder {
    private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

    public Builder url(String url) {
      builder.url(url);
      return this;
    }

    public Request build() {
      return new Request(builder.build());
    }
  }
}
