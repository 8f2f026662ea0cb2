/*
 * Called on the worker thread, not the UI thread; response is null when the request failed.
 */
package dalnetia.hanbiro.activity.http;

import java.io.InputStream;

public abstract interface HTTPListener
{
  public abstract void doneHTTPRequest(int id, String url, byte[] data, InputStream response);
}
