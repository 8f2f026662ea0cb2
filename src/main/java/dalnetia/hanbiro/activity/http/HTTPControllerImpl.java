/*
 * Keeps a Vector of pending requests that one worker thread drains in order. run() peeks the head,
 * posts it, tells its listener, and only then removes it. An entry added at the front during a
 * send therefore does not replace the one being sent. Each POST uses HTTP/1.0 and carries the
 * token as a header when a token name is set. The executeDirectly methods use the same settings
 * but run on the caller's thread. They return the response stream to the caller, who reads and
 * closes it.
 */
package dalnetia.hanbiro.activity.http;

import dalnetia.hanbiro.activity.infrastructure.Log;

import java.io.InputStream;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

class HTTPControllerImpl implements Runnable
{
	protected Vector<HTTPEntity> requests;
	protected String tokenname;
	protected String tokenvalue;
	/**
	 * volatile so that destroy() on another thread is seen by the worker loop.
	 */
	protected volatile boolean running;
	
	HTTPControllerImpl()
	{
		this.requests = new Vector<HTTPEntity>();
		this.running = false;
	}
	
	void setToken(String paramName, String paramValue)
	{
		this.tokenname = paramName;
		this.tokenvalue = paramValue;
	}
	
	protected Vector<HTTPEntity> getRequests()
	{
		if (this.requests == null) {
			this.requests = new Vector<HTTPEntity>();
		}
		
		return this.requests;
	}
	
	/**
	 * Returns null when the queue is empty; the check and the read are one step, so
	 * removeAllRequests on another thread cannot empty the queue between them.
	 */
	protected HTTPEntity peek()
	{
		synchronized (getRequests()) {
			return getRequests().isEmpty() ? null : getRequests().firstElement();
		}
	}
	
	/**
	 * Removes by element, not by index, because an entry inserted at the front during a send would
	 * shift the finished one away from index 0.
	 */
	protected void pop(HTTPEntity paramRequest)
	{
		getRequests().removeElement(paramRequest);
	}
	
	public void addRequest(HTTPEntity paramRequest)
	{
		getRequests().add(paramRequest);
	}
	
	/**
	 * For example, with queued priorities 2,1,0,0, a new 1 finds the first 0 at index 2, giving
	 * 2,1,1,0,0. With 1,1 there is no 0, so it is appended.
	 */
	public void addRequestPriority(HTTPEntity paramRequest) {
		// priority 2 goes to the front, priority 1 goes ahead of the first normal (0) request, any
		// other priority is appended as a normal request
		if (paramRequest.priority == 2) {
			// Index 0 puts it ahead of the entry the worker may be sending; that entry still gets
			// removed by pop, because pop matches by element.
			getRequests().insertElementAt(paramRequest, 0);
		} else if (paramRequest.priority == 1) {
			int index = -1;
			for (int i = 0; i < getRequests().size(); i++) {
				if (getRequests().get(i).priority == 0) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				getRequests().insertElementAt(paramRequest, index);
			} else {
				getRequests().add(paramRequest);
			}
		} else {
			getRequests().add(paramRequest);
		}
	}
	
	public void removeAllRequests() {
		getRequests().removeAllElements();
	}
	
	@Override
	public void run()
	{
		// When the queue is empty, the worker polls every 100 ms. It ends once running is cleared,
		// after its current send or sleep.
		while (this.running) {
			HTTPEntity request = this.peek();
			if (request != null) {
				this.executeAndNotify(request);
				this.pop(request);
			} else {
				this.sleep();
			}
		}
	}
	
	private void sleep()
	{
		try {
			Thread.sleep(100);
		} catch (Exception localException) {
		}
	}
	
	/**
	 * A null URL returns null without touching the network. Any exception is printed and also
	 * yields null, so callers cannot tell the two apart.
	 */
	public InputStream executeDirectly(String paramUrl, byte[] paramData)
	{
		InputStream rtn = null;
		if (paramUrl == null)
			return rtn;
		try
		{
			MyHttpClient httpclient = new MyHttpClient();
			HttpPost httppost = new HttpPost(paramUrl);
			
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
			httppost.setParams(params);
			
			// set headers
			if (this.tokenname != null && this.tokenname.length() > 0)
				httppost.addHeader(this.tokenname, this.tokenvalue);
			
			// set post data
			if (paramData != null)
				httppost.setEntity(new ByteArrayEntity(paramData));
				
			// execute
			HttpResponse getResponse = httpclient.execute(httppost);
			
			// get result
			HttpEntity responseEntity = getResponse.getEntity();
			rtn = responseEntity.getContent();
		}
		catch (Exception localException) {
			localException.printStackTrace();
		}
		
		return rtn;
	}
	/**
	 * The caller's HttpPost is changed in place: its params are replaced with HTTP/1.0, and the
	 * token header and body are added to it.
	 */
	public InputStream executeDirectly(HttpPost httpPost, byte[] paramData)
	{
		InputStream rtn = null;
		
		try
		{
			MyHttpClient httpclient = new MyHttpClient();
			
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
			httpPost.setParams(params);
			// set headers
			if (this.tokenname != null && this.tokenname.length() > 0)
				httpPost.addHeader(this.tokenname, this.tokenvalue);
			
			// set post data
			if (paramData != null)
				httpPost.setEntity(new ByteArrayEntity(paramData));
				
			// execute
			HttpResponse getResponse = httpclient.execute(httpPost);
			
			// get result
			HttpEntity responseEntity = getResponse.getEntity();
			rtn = responseEntity.getContent();
		}
		catch (Exception localException) {
			localException.printStackTrace();
		}
		
		return rtn;
	}
	
	/**
	 * The listener is called once, whether the send succeeded or failed. On failure, response
	 * stays null if the error came before the content stream was read.
	 */
	private void executeAndNotify(HTTPEntity paramRequest)
	{
		
		if (paramRequest.url != null) {
			Log.e("url:" + paramRequest.url);
		}
		try
		{
			MyHttpClient httpclient = new MyHttpClient();
			HttpPost httppost = new HttpPost(paramRequest.url);
			
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
			httppost.setParams(params);
			// set headers
			if (this.tokenname != null && this.tokenname.length() > 0)
				httppost.addHeader(this.tokenname, this.tokenvalue);
			
			// set post data
			if (paramRequest.data != null) {
				httppost.setEntity(new ByteArrayEntity(paramRequest.data));
			}
			
			// execute
			HttpResponse getResponse = httpclient.execute(httppost);
			
			// get result
			HttpEntity responseEntity = getResponse.getEntity();
			paramRequest.response = responseEntity.getContent();
			
			// notify when done...
			try {
				paramRequest.listener.doneHTTPRequest(paramRequest.id, paramRequest.url, paramRequest.data, paramRequest.response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// notify with error...
			try {
				paramRequest.listener.doneHTTPRequest(paramRequest.id, paramRequest.url, paramRequest.data, paramRequest.response);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
}
