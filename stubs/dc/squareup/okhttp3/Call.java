/*
 * Wraps a real OkHttp call; enqueue hands callbacks this wrapper and a wrapped response.
 */
package dc.squareup.okhttp3;

import java.io.IOException;

/**
 * Stand-in for the host's relocated OkHttp call; hands on to the real okhttp3.Call.
 */
public class Call {
  private final okhttp3.Call call;

  Call(okhttp3.Call call) {
    this.call = call;
  }

  public void enqueue(Callback callback) {
    call.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(okhttp3.Call realCall, IOException error) {
        callback.onFailure(Call.this, error);
      }

      @Override
      public void onResponse(okhttp3.Call realCall, okhttp3.Response response) throws IOException {
        callback.onResponse(Call.this, new Response(response));
      }
    });
  }

  public boolean isExecuted() {
    return call.isExecuted();
  }

  public void cancel() {
    call.cancel();
  }
}
