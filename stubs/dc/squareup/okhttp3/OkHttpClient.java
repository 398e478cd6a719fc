package dc.squareup.okhttp3;

/**
 * Stand-in for the host's relocated OkHttp client; hands on to the real okhttp3.OkHttpClient.
 */
public class OkHttpClient {
  private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

  public Call newCall(Request request) {
    return new Call(client.newCall(request.request));
  }
}
