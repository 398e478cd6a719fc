package dc.squareup.okhttp3;

import java.io.IOException;

/**
 * Stand-in for the host's relocated OkHttp callback of an enqueued call.
 */
public interface Callback {
  void onFailure(Call call, IOException error);

  void onResponse(Call call, Response response);
}
