/*
 * Holds one lazily made queue and worker, shared through getInstance. request and requestPriority
 * add entries that the worker thread started by init() sends one at a time, and each entry reports
 * back to its HTTPListener. The requestDirectly methods skip the queue and block the caller until
 * the response stream is returned, or null on failure. After destroy(), the next call makes a
 * fresh impl with an empty queue and no token, so setToken must be called again.
 */
package dalnetia.hanbiro.activity.http;

import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;

public class HTTPController
{
	protected static HTTPController instance;
	protected HTTPControllerImpl impl;
	protected Thread thread;
	
	public static HTTPController getInstance()
	{
		if (instance == null)
			instance = new HTTPController();
			
		return instance;
	}
	
	/**
	 * The impl exists from construction, so requests queued before init() wait there until the
	 * worker starts.
	 */
	public HTTPController()
	{
		this.getImpl();
	}
	
	/**
	 * Starts the worker; later calls do nothing until destroy().
	 */
	public void init() {
		if (thread == null) {
			this.getImpl().running = true;
			thread = new Thread(this.getImpl());
			thread.start();
		}
	}
	
	/**
	 * Clears the flag, so the worker stops after its current request or sleep; the next init()
	 * starts a new worker on a new queue.
	 */
	public void destroy()
	{
		this.getImpl().running = false;
		impl = null;
		thread = null;
	}
	
	protected HTTPControllerImpl getImpl()
	{
		if (impl == null) {
			impl = new HTTPControllerImpl();
		}
		
		return impl;
	}
	
	public void setToken(String paramName, String paramValue)
	{
		this.getImpl().setToken(paramName, paramValue);
	}
	
	/**
	 * Priority 0 is always appended at the end of the queue.
	 */
	public void request(int paramId, String paramUrl, byte[] paramData, HTTPListener paramListener)
	{
		this.getImpl().addRequest(new HTTPEntity(paramId, paramUrl, paramData, paramListener, 0));
	}
	
	/**
	 * Where the entry lands depends on its priority; see addRequestPriority.
	 */
	public void requestPriority(int paramId, String paramUrl, byte[] paramData, HTTPListener paramListener, int priority)
	{
		this.getImpl().addRequestPriority(new HTTPEntity(paramId, paramUrl, paramData, paramListener, priority));
	}
	
	public InputStream requestDirectly(String paramUrl) {
		return getImpl().executeDirectly(paramUrl, null);
	}
	
	public InputStream requestDirectly(String paramUrl, byte[] paramData) {
		return getImpl().executeDirectly(paramUrl, paramData);
	}
	
	public InputStream requestDirectlyWithHttpPost(HttpPost httpPost, byte[] paramData) {
		return getImpl().executeDirectly(httpPost, paramData);
	}
	
	public void removeAllRequests() {
		getImpl().removeAllRequests();
	}
}
