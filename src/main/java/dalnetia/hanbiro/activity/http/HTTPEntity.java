/*
 * One queued POST. The worker sets response once the send is done. priority 2 jumps to the front
 * of the queue, 1 goes ahead of normal entries, and 0 is normal.
 */
package dalnetia.hanbiro.activity.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

class HTTPEntity
{
	int id;
	String url;
	byte[] data;
	HTTPListener listener;
	InputStream response;
	HttpURLConnection connection;
	int priority;
	HTTPEntity(int paramId, String paramUrl, byte[] paramData, HTTPListener paramListener, int priority)
	{
		this.id = paramId;
		this.url = paramUrl;
		this.data = paramData;
		this.listener = paramListener;
		this.priority = priority;
	}
}
