/*
 * Runs file downloads, file uploads and camera uploads against the cloud disk server, each on its
 * own worker thread that drains a ListFileFolderModel queue of BaseItem objects and reports
 * through OnFileUploadDownloadListener. A start call either adopts the given list and launches the
 * worker or appends to the queue already being drained. After each drained pass, the worker
 * re-checks the queue under the instance lock and either loops again or stops. Downloads read a
 * "Hanbiro-result" header and write the body to a local file; uploads first obtain or reuse a file
 * key, then stream the file with HttpURLConnection in 1024-byte chunks. The in-flight HttpPost and
 * HttpURLConnection live in shared fields, so the synchronized remove and stop methods can cut a
 * transfer from another thread.
 */
package dalnetia.hanbiro.activity.controller;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import dalnetia.hanbiro.activity.CloudiskApp;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.MyHttpClient;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.infrastructure.TextUtils;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FileItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.xmlparser.XMLCameraParser;
import dalnetia.hanbiro.activity.xmlparser.XMLCreateFileKeyParser;
import dalnetia.hanbiro.activity.xmlparser.XMLFileInfoParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Kept as one shared instance through getInstances. The public remove, stop and start methods,
 * plus the private stop-if-done checks, synchronize on that instance; the worker loops themselves
 * run without the lock.
 */
public class FileUploadDownloadManager {
	
	/**
	 * Passed as the type argument of every listener callback, so one listener can tell the
	 * download queue from the two upload queues.
	 */
	public final static int UPLOAD_TYPE = 1;
	public final static int DOWNLOAD_TYPE = 2;
	
	/**
	 * Status codes from the download reply's "Hanbiro-result" header and the create-file-key
	 * reply. Zero is also the code passed to onFailItem when the user removed the item, which the
	 * message methods turn into the "removed" text.
	 */
	public final static int HTTP_HEADER_SUCCESS = 0;
	public final static int HTTP_HEADER_ERROR_SESSION = 1;
	public final static int HTTP_HEADER_ERROR_NO_PERMISSION = 2;
	public final static int HTTP_HEADER_ERROR_NO_FILES = 3;
	/**
	 * Triggers a rename-and-retry in uploadOneFile instead of a failure report.
	 */
	public final static int HTTP_HEADER_ERROR_SAME_FILE_NAME = -1;
	/**
	 * These two codes only have their own text in getMessageErrorUpload; downloads report any
	 * negative header value as HTTP_HEADER_ERROR_UNKNOW.
	 */
	public final static int HTTP_HEADER_NO_SPACE_DISK = -2;
	public final static int HTTP_HEADER_ERROR_NO_PERMISSION_EXT = -3;
	public final static int HTTP_HEADER_ERROR_UNKNOW = -4;
	
	/**
	 * Handled like HTTP_HEADER_ERROR_NO_FILES: passed through as a download failure and shown with
	 * the "no files" text.
	 */
	public final static int HTTP_HEADER_NEW_ERROR = 4;
	
	private Application app;
	
	/**
	 * Must be given a CloudiskApp before any download whose item lacks fullPath, and before
	 * uploadOneFile finishes. Otherwise the cast or language lookup in getApp throws, and the item
	 * is reported as failed.
	 */
	public void setApp(Application app) {
		this.app = app;
	}
	
	private CloudiskApp getApp() {
		return ((CloudiskApp) app);
	}
	
	private Context context;
	/**
	 * Created by the first getInstances call; the context and listener of that call are kept for
	 * the life of the process.
	 */
	private static FileUploadDownloadManager instance;
	
	/**
	 * Live queues. A start method replaces each one with the caller's list when its worker is
	 * idle, and appends to it otherwise.
	 */
	private ListFileFolderModel currentListDownload;
	private ListFileFolderModel currentListUpload;
	private ListFileFolderModel currentCameraListUpload;
	/**
	 * Set to null by the stop methods so the next start call builds a new Thread, since a Thread
	 * object can be started only once.
	 */
	private Thread workerDownload;
	private Thread workerUpload;
	private Thread camearUpload;
	/**
	 * True means no worker is draining that queue. The drain loops test these between items, and
	 * the start methods test them to choose between launching and appending.
	 */
	private boolean isAbortedDownload;
	private boolean isAbortedUpload;
	private boolean isAbortedUploadCamera;
			
	/**
	 * All three flags start true, so the first start call for each queue launches its worker
	 * instead of appending.
	 */
	public FileUploadDownloadManager(Context context, OnFileUploadDownloadListener listener) {
		super();
		this.listener = listener;
		this.context = context;
		isAbortedDownload = true;
		isAbortedUpload = true;	
		isAbortedUploadCamera = true;
		currentListDownload = new ListFileFolderModel();		
		currentListUpload = new ListFileFolderModel();	
		currentCameraListUpload = new ListFileFolderModel();
	}
	
	/**
	 * Refreshes the request token from the stored session on every call, even when it returns the
	 * existing instance. The context and listener arguments are ignored once the instance exists.
	 */
	public static FileUploadDownloadManager getInstances(Context context, OnFileUploadDownloadListener listener) {
		RequestBuilder.setToken(Prefs.getPreferren(context, "cloudisk_session"));
		if(instance == null) {
			instance = new FileUploadDownloadManager(context, listener);
		}
		return instance;
	}
	
	/**
	 * Folders taken off the download queue end here and are dropped without any callback.
	 */
	private void downloadOneFolder(BaseItem currentItemUpload) {
	}
	
	/**
	 * The download request in flight, shared so removeDownloadItem and stopDownload can abort it
	 * from another thread.
	 */
	private HttpPost httPostDownload;
	
	/**
	 * If the item has no fullPath, asks the server for file info to learn its folder. Then it
	 * POSTs the download request and branches on the "Hanbiro-result" header. On success the body
	 * is written to the FileFolderManager folder for fullPath plus "/" plus mName. Clearing
	 * mDownloadToSDCard from removeDownloadItem ends the copy early, and the item is then reported
	 * as failed with status 0.
	 */
	private void downloadOneFile(BaseItem currentItemDownload) {
		String strUrl = RequestBuilder.getURL(Prefs.getPreferren(context, "cloudisk_domain")) + RequestBuilder.createPostDownload(currentItemDownload.mKey, 0);
		try {
			// The server folder from the file-info reply becomes the local subfolder through
			// setPath below, so fullPath must be known before the copy starts.
			if(currentItemDownload.fullPath == null || currentItemDownload.fullPath.equals("")) {
				String postData = RequestBuilder.createPostFileInfo(currentItemDownload.mKey, getApp().getCurrentLanguage());
				HttpPost httpPost = new HttpPost(RequestBuilder.getURL(Prefs.getPreferren(context, "cloudisk_domain")));
				currentItemDownload.httpPost = httpPost;
				InputStream isFileInOutX = HTTPController.getInstance().requestDirectlyWithHttpPost(currentItemDownload.httpPost, postData.getBytes());
				if(isFileInOutX == null) {
					// A null reply counts as an unknown error while the item is still wanted;
					// after a removal it reports 0, the "removed" code.
					listener.onFailItem(DOWNLOAD_TYPE, currentItemDownload, currentItemDownload.mDownloadToSDCard ? HTTP_HEADER_ERROR_UNKNOW : HTTP_HEADER_SUCCESS);
					return;
				}	
				String strXmlFileInfoX = HTTPUtils.stringFromInputStream(isFileInOutX);
				Log.v(strXmlFileInfoX);
				XMLFileInfoParser handlerFile = new XMLFileInfoParser();
				XMLParserFactory factoryFile = new XMLParserFactory();
				factoryFile.parserXML(strXmlFileInfoX, handlerFile);
				currentItemDownload.fullPath = handlerFile.getFile().fullPath;
				isFileInOutX.close();	
			}
			MyHttpClient httpClient = new MyHttpClient();
			// Assigned under the same lock that removeDownloadItem and stopDownload hold when they
			// abort and null this field.
			synchronized (this) {
				httPostDownload = new HttpPost(strUrl);
			}		
			HttpParams params = new BasicHttpParams();		
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_0);
			httPostDownload.setParams(params);
			HttpResponse getResponse = httpClient.execute(httPostDownload);			
			// A missing header or a non-numeric value throws here and lands in the catch below,
			// which reports the item as failed.
			int statusDownload = Integer.parseInt(getResponse.getFirstHeader("Hanbiro-result").getValue());
			switch (statusDownload) {
			case HTTP_HEADER_SUCCESS:
				HttpEntity responseEntity = getResponse.getEntity();
				InputStream inputStream = responseEntity.getContent();
				if(inputStream != null) {
					FileOutputStream out = null;
					listener.onProgressChanged(DOWNLOAD_TYPE, currentItemDownload, 0);
					// setPath selects the local folder and getPath then returns it; the target
					// file name is appended to that folder.
					FileFolderManager.getInstance(context).setPath(currentItemDownload.fullPath);
					Log.v(FileFolderManager.getInstance(context).getPath());
					try {
						out = new FileOutputStream(FileFolderManager.getInstance(context).getPath() + "/" + currentItemDownload.mName);
						byte datas[] = new byte[1024];
						int count;
						// Example: with a content length of 2048, after two 1024-byte chunks
						// progress is 100*2048/2048 = 100; after the first it is 50.
						long totalSize = responseEntity.getContentLength();
						long currentDownloaded = 0;			
						// The read runs before the flag check. When the item has been removed, the
						// chunk just read is dropped and the loop ends.
						while ((count = inputStream.read(datas)) != -1 && currentItemDownload.mDownloadToSDCard) {
							out.write(datas, 0, count);
							currentDownloaded += count;
							// A reply without a length (-1) gives no share to report.
							if (totalSize > 0)
								listener.onProgressChanged(DOWNLOAD_TYPE, currentItemDownload, (int) ((100 * currentDownloaded) / totalSize));
		                }
					} finally {
						// Both streams are closed even when a write throws. The exception then
						// still reaches the outer catch.
						if (out != null) {
			                out.close();              
			            }
						if (inputStream != null) {
		                	inputStream.close();
		                }		             
					}
					// The flag decides the outcome. False means the user removed the item
					// mid-copy, so it is reported with status 0 instead of as finished.
					if(!currentItemDownload.mDownloadToSDCard) {
						listener.onFailItem(DOWNLOAD_TYPE, currentItemDownload, statusDownload);
					} else {
						listener.onFinishedItem(DOWNLOAD_TYPE, currentItemDownload, statusDownload);
					}
				} else {
					listener.onFailItem(DOWNLOAD_TYPE, currentItemDownload, statusDownload);
				}
				break;
			case HTTP_HEADER_ERROR_SESSION:
			case HTTP_HEADER_ERROR_NO_PERMISSION:
			case HTTP_HEADER_ERROR_NO_FILES:
			case HTTP_HEADER_NEW_ERROR:
				listener.onFailItem(DOWNLOAD_TYPE, currentItemDownload, statusDownload);
				break;
			// Any other value, including the negative upload codes, is reported as
			// HTTP_HEADER_ERROR_UNKNOW.
			default:
				listener.onFailItem(DOWNLOAD_TYPE, currentItemDownload, HTTP_HEADER_ERROR_UNKNOW);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Failures after a removal report 0, so the listener shows the "removed" text rather
			// than an error.
			listener.onFailItem(DOWNLOAD_TYPE, currentItemDownload, currentItemDownload.mDownloadToSDCard ? HTTP_HEADER_ERROR_UNKNOW : HTTP_HEADER_SUCCESS);
		}		
	}
	
	/**
	 * Takes items from the head of the queue one at a time until it is empty or stopDownload sets
	 * the abort flag. mDownloadToSDCard is set before the transfer because it is the switch that
	 * removeDownloadItem clears to stop the copy loop.
	 */
	private void download() {
		BaseItem currentItemDownload;
		while(!isAbortedDownload && currentListDownload.getCount() > 0) {
			currentItemDownload = currentListDownload.remove(0);
			if (currentItemDownload instanceof FileItemModel) {
				currentItemDownload.mDownloadToSDCard = true;
				listener.onStartDownloadUpload(DOWNLOAD_TYPE, currentItemDownload, HTTP_HEADER_SUCCESS);
				downloadOneFile(currentItemDownload);
			} else {
				downloadOneFolder(currentItemDownload);
			}
		}		
	}
	
	/**
	 * Asks the server how much of this camera file it already holds under
	 * "/Camera/<model>/<name>". The reply also supplies the file key and parent key. The local
	 * file is then skipped forward by that byte count and the remainder is sent. Unlike the other
	 * upload loops, this one keeps going until the file is exhausted or a write throws, for
	 * example after stopCameraUpload disconnects conn.
	 */
	private void uploadFromCamera(BaseItem currentItemUpload) {
		HTTPController httpController = HTTPController.getInstance();
		progress = 0;
		RequestBuilder.setToken(Prefs.getPreferren(context, "cloudisk_session"));
		String postData;
		try {
			postData = RequestBuilder.createPostCameraUpload(Build.MODEL, currentItemUpload.mName, currentItemUpload.mSize, "/Camera/" + Build.MODEL + "/" + currentItemUpload.mName);	
			if(context == null) Log.v("context is null"); else Log.v("Token set    " + (Prefs.getPreferren(context, "cloudisk_session") != null));
			HttpPost httpPost = new HttpPost(RequestBuilder.getURL(Prefs.getPreferren(context, "cloudisk_domain")));
			currentItemUpload.httpPost = httpPost;
			InputStream isInOut = httpController.requestDirectlyWithHttpPost(currentItemUpload.httpPost, postData.getBytes());
			if(isInOut == null) {
				// Every camera failure except a missing file or a bad URL is reported with status
				// 0.
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				return;
			}
			String strInOutXml = HTTPUtils.stringFromInputStream(isInOut);
			Log.v(strInOutXml);
			XMLCameraParser handlerInOutXml = new XMLCameraParser();
			XMLParserFactory factoryInOutXml = new XMLParserFactory();
			factoryInOutXml.parserXML(strInOutXml, handlerInOutXml);
			isInOut.close();
			// A size missing from the reply or a non-numeric size throws and is reported through
			// the outer catch.
			long currentServerFileSize = Long.parseLong(handlerInOutXml.mSize);
			currentItemUpload.mKey = handlerInOutXml.mKey;
			currentItemUpload.mPKey = handlerInOutXml.mPKey;
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(currentItemUpload.fullPath);			
				// The server already holds the first currentServerFileSize bytes: the rest follows from there.
				fileInputStream.skip(currentServerFileSize);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
				return;
			}
			URL connectUrl = null;
			String m_strUploadUrl = "";
			try {
				RequestBuilder.setToken(Prefs.getPreferren(context, "cloudisk_session"));
				// The upload URL carries the server's byte count as the starting offset, narrowed
				// to int.
				m_strUploadUrl = RequestBuilder.getURLHttp(Prefs.getPreferren(context, "cloudisk_domain")) + RequestBuilder.createPostUpload(currentItemUpload.mKey, (int) currentServerFileSize);
				Log.v(m_strUploadUrl);
				connectUrl = new URL(m_strUploadUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
				return;
			}	
			// conn is shared with the other upload worker and the stop and remove methods, so it
			// is assigned under the instance lock.
			synchronized (this) {
				conn = (HttpURLConnection) connectUrl.openConnection();
			}	
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/stream");
			conn.setRequestProperty("Connection", "Keep-Alive");		
			// Example: mSize "5000" with 2000 bytes already on the server gives a content length
			// of 3000, and the skip above moved the stream to byte 2000.
			long contentlength = Long.parseLong(currentItemUpload.mSize) - currentServerFileSize;
			conn.setRequestProperty("Content-Length", String.valueOf(contentlength));		
			// In fixed-length mode the connection expects exactly this many body bytes, and the
			// length is narrowed to int here.
			conn.setFixedLengthStreamingMode((int) contentlength);
			
			conn.connect();
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream()); 
			switch (HTTP_HEADER_SUCCESS) {
			case HTTP_HEADER_SUCCESS:
				// Each chunk is the smaller of available() and 1024. The buffer is sized once from
				// the first chunk, so later chunks never exceed it. For an empty remainder,
				// available() is 0, the read of 0 bytes returns 0, and the loop never runs.
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);			
				long fileSize = Long.parseLong(currentItemUpload.mSize);
				long lSizeUploaded = 0;
				byte[] buffer = new byte[bufferSize];
				// Example: a 2500-byte remainder reads 1024, 1024 and 452 bytes. The next read
				// asks for 0 bytes, returns 0 and ends the loop.
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				int iProgress = 0;
				long oldTime = 0;
				while (bytesRead > 0) {
						try {
							dos.write(buffer, 0, bufferSize);
							dos.flush();
						} catch (OutOfMemoryError e) {			
							e.printStackTrace();			           	
						}
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						lSizeUploaded += bytesRead;
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
							iProgress = (int) ((100 * lSizeUploaded) / fileSize);
							progress = iProgress;
							// report progress at most once per second
							if(System.currentTimeMillis() - oldTime >= 1000) {
								oldTime = System.currentTimeMillis();	
								listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, progress);
							}						
				}
				// getInputStream waits for the server's reply; an error status throws here and
				// goes to the catch instead of onFinishedItem.
				conn.getInputStream().close();
				listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, progress);
				dos.flush();
				dos.close();
				fileInputStream.close();
				conn.disconnect();
				conn = null;
				// Closing and nulling conn before this callback lets a later remove or stop call
				// skip the disconnect.
				listener.onFinishedItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				break;
			case HTTP_HEADER_ERROR_SESSION:
			case HTTP_HEADER_ERROR_NO_PERMISSION:
			case HTTP_HEADER_ERROR_NO_FILES:
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
		}	
	}
	
	/**
	 * Shared by the normal and the camera upload workers; removeUploadItem,
	 * removeUploadItemWithExistFileKey, stopUpload and stopCameraUpload disconnect it.
	 */
	private HttpURLConnection conn;
	/**
	 * Last computed upload percentage, reset to 0 at the start of each upload and shared by both
	 * upload workers.
	 */
	int progress = 0;
	
	/**
	 * Requests a new file key for the name, size and parent key, then streams the whole file from
	 * offset 0. On success it fetches file info for the server folder, copies the local file into
	 * the matching local folder and points fullPath at the server folder. A same-name status
	 * renames the item and recurses until the server answers with anything else.
	 */
	private void uploadOneFile(BaseItem currentItemUpload) {
		HTTPController httpController = HTTPController.getInstance();
		progress = 0;
		String postData;
		try {
			postData = RequestBuilder.createPostGetFileKey(currentItemUpload.mName, currentItemUpload.mSize, currentItemUpload.mPKey);		
			HttpPost httpPost = new HttpPost(RequestBuilder.getURL(Prefs.getPreferren(context, "cloudisk_domain")));
			currentItemUpload.httpPost = httpPost;
			InputStream isInOut = httpController.requestDirectlyWithHttpPost(currentItemUpload.httpPost, postData.getBytes());
			if(isInOut != null) {
				String strInOutXml = HTTPUtils.stringFromInputStream(isInOut);
				Log.v(strInOutXml);
				XMLCreateFileKeyParser handlerInOutXml = new XMLCreateFileKeyParser();
				XMLParserFactory factoryInOutXml = new XMLParserFactory();
				factoryInOutXml.parserXML(strInOutXml, handlerInOutXml);
				int statusUpload = handlerInOutXml.status;
				if(handlerInOutXml.status == Constant.HTTP_OK) {
					isInOut.close();
					FileInputStream fileInputStream = null;
					try {
						// Here fullPath is the full local file path, unlike
						// uploadOneFileWithExistFileKey, which treats it as a folder.
						fileInputStream = new FileInputStream(currentItemUpload.fullPath);			
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
						return;
					}
					currentItemUpload.mKey = handlerInOutXml.getFile().mKey;
					Log.v("Server return Size   " + handlerInOutXml.getFile().mSize);
					URL connectUrl = null;
					String m_strUploadUrl = "";
					try {
						m_strUploadUrl = RequestBuilder.getURLHttp(Prefs.getPreferren(context, "cloudisk_domain")) + RequestBuilder.createPostUpload(currentItemUpload.mKey, 0);
						Log.v(m_strUploadUrl);
						connectUrl = new URL(m_strUploadUrl);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
						return;
					}		
					synchronized (this) {
						conn = (HttpURLConnection) connectUrl.openConnection();
					}
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/stream");
					conn.setRequestProperty("Connection", "Keep-Alive");		
					// setRequestProperty replaces the Keep-Alive value set above, so API levels
					// above 13 send "Connection: close". Both branches send Content-Length from
					// mSize.
					if(Build.VERSION.SDK_INT > 13) {
						conn.setRequestProperty("Content-Length", currentItemUpload.mSize);
						conn.setRequestProperty("Connection", "close");					
					} else {
						conn.setRequestProperty("Content-Length", currentItemUpload.mSize);
					}
					long contentlength = Long.parseLong(currentItemUpload.mSize);
					conn.setFixedLengthStreamingMode((int) contentlength);		
					conn.connect();
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					// Reset to 0 so the finish and fail calls after the transfer carry the success
					// or "removed" code rather than the key-reply status.
					statusUpload = HTTP_HEADER_SUCCESS;
					switch (HTTP_HEADER_SUCCESS) {
					case HTTP_HEADER_SUCCESS:
						int bytesAvailable = fileInputStream.available();
						int maxBufferSize = 1024;
						int bufferSize = Math.min(bytesAvailable, maxBufferSize);			
						long fileSize = Long.parseLong(currentItemUpload.mSize);
						long lSizeUploaded = 0;
						byte[] buffer = new byte[bufferSize];
						int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						int iProgress = 0;
						long oldTime = 0;
						// Also stops when removeUploadItem clears mUploadToSDCard; the item is
						// then reported with status 0 below.
						while (bytesRead > 0 && currentItemUpload.mUploadToSDCard) {
								try {
									dos.write(buffer, 0, bufferSize);
									dos.flush();
								} catch (OutOfMemoryError e) {			
						           e.printStackTrace();			           	
						        }
								bytesAvailable = fileInputStream.available();
								bufferSize = Math.min(bytesAvailable, maxBufferSize);
								lSizeUploaded += bytesRead;
								bytesRead = fileInputStream.read(buffer, 0, bufferSize);
									iProgress = (int) ((100 * lSizeUploaded) / fileSize);
									progress = iProgress;
									
									if(System.currentTimeMillis() - oldTime >= 1000) {
										oldTime = System.currentTimeMillis();	
										listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, progress);
									}
						}
						conn.getInputStream().close();
						listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, progress);
						dos.flush();
						dos.close();
						fileInputStream.close();
						conn.disconnect();
						conn = null;
						if(!currentItemUpload.mUploadToSDCard) {
							listener.onFailItem(UPLOAD_TYPE, currentItemUpload, statusUpload);
						} else {
							// With the flag already false, any exception thrown by the follow-up
							// requests is reported with status 0 by the outer catch.
							currentItemUpload.mUploadToSDCard = false;
							String path = FileFolderManager.getInstance(context).path;
							postData = RequestBuilder.createPostFileInfo(currentItemUpload.mKey, getApp().getCurrentLanguage());
							HttpPost httpPostFile = new HttpPost(RequestBuilder.getURL(Prefs.getPreferren(context, "cloudisk_domain")));
							currentItemUpload.httpPost = httpPostFile;
							InputStream isFileInOut = HTTPController.getInstance().requestDirectlyWithHttpPost(currentItemUpload.httpPost, postData.getBytes());
							if(isFileInOut != null) {
								String strXmlFileInfo = HTTPUtils.stringFromInputStream(isFileInOut);
								Log.v(strXmlFileInfo);
								XMLFileInfoParser handlerFile = new XMLFileInfoParser();
								XMLParserFactory factoryFile = new XMLParserFactory();
								factoryFile.parserXML(strXmlFileInfo, handlerFile);
								String destPath = handlerFile.getFile().fullPath;
								// The local copy lands in the folder derived from the server path,
								// under the same name, and fullPath switches from the local source
								// path to that server folder.
								FileFolderManager.getInstance(context).setPath(destPath);
								isFileInOut.close();
								FileFolderManager.getInstance(context).copyfile(currentItemUpload.fullPath, FileFolderManager.getInstance(context).getPath() + "/" + currentItemUpload.mName);
								currentItemUpload.fullPath = destPath;
								// Progress is forced to 100 before finishing, since the throttled
								// reports in the loop can stop short of it.
								listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, 100);
								listener.onFinishedItem(UPLOAD_TYPE, currentItemUpload, statusUpload);
							} else {
								listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
							}
						}
						break;
					case HTTP_HEADER_ERROR_SESSION:
					case HTTP_HEADER_ERROR_NO_PERMISSION:
					case HTTP_HEADER_ERROR_NO_FILES:
						listener.onFailItem(UPLOAD_TYPE, currentItemUpload, statusUpload);
						break;
					}
				} else {
					isInOut.close();
					// TextUtils.getNewFileName supplies the next candidate name, and the listener
					// learns of the rename before the retry.
					if(statusUpload == HTTP_HEADER_ERROR_SAME_FILE_NAME) {
						currentItemUpload.mName = TextUtils.getNewFileName(currentItemUpload.mName);
						listener.onReDownloadUploadItem(UPLOAD_TYPE, currentItemUpload);
						uploadOneFile(currentItemUpload);
					} else {
						listener.onFailItem(UPLOAD_TYPE, currentItemUpload, statusUpload);
					}
				}
			} else {
				// A null reply counts as an unknown error unless the item was removed, in which
				// case it reports 0.
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, currentItemUpload.mUploadToSDCard ? HTTP_HEADER_ERROR_UNKNOW : HTTP_HEADER_SUCCESS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			listener.onFailItem(UPLOAD_TYPE, currentItemUpload, currentItemUpload.mUploadToSDCard ? HTTP_HEADER_ERROR_UNKNOW : HTTP_HEADER_SUCCESS);
		}	
	}
	
	/**
	 * Used when upload() finds the item already has a key, so no key request is made. The local
	 * file is located as the FileFolderManager folder for fullPath plus "/" plus mName, and the
	 * whole file is sent again from offset 0. No Content-Length header is set by hand;
	 * fixed-length streaming mode supplies it.
	 */
	private void uploadOneFileWithExistFileKey(BaseItem currentItemUpload) {	
		progress = 0;
		URL connectUrl = null;
		String m_strUploadUrl = "";
		FileInputStream fileInputStream = null;
		try {
			FileFolderManager.getInstance(context).setDefault();
			FileFolderManager.getInstance(context).setPath(currentItemUpload.fullPath);
			fileInputStream = new FileInputStream(FileFolderManager.getInstance(context).getPath() + "/" + currentItemUpload.mName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			listener.onFailItem(UPLOAD_TYPE, currentItemUpload, currentItemUpload.mUploadToSDCard ? HTTP_HEADER_ERROR_UNKNOW : HTTP_HEADER_SUCCESS);
			return;
		}			
		try {
			try {
				m_strUploadUrl = RequestBuilder.getURLHttp(Prefs.getPreferren(context, "cloudisk_domain")) + RequestBuilder.createPostUpload(currentItemUpload.mKey, 0);
				Log.v(m_strUploadUrl);
				connectUrl = new URL(m_strUploadUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_ERROR_UNKNOW);
				return;
			}		
			synchronized (this) {
				conn = (HttpURLConnection) connectUrl.openConnection();
			}		
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/stream");
			conn.setRequestProperty("Connection", "Keep-Alive");		
			long contentlength = Long.parseLong(currentItemUpload.mSize);	
			conn.setFixedLengthStreamingMode((int) contentlength);		
			conn.connect();
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			switch (HTTP_HEADER_SUCCESS) {
			case HTTP_HEADER_SUCCESS:
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);			
				long fileSize = Long.parseLong(currentItemUpload.mSize);
				long lSizeUploaded = 0;
				byte[] buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				int iProgress = 0;
				long oldTime = 0;
				while (bytesRead > 0 && currentItemUpload.mUploadToSDCard) {
						try {
							dos.write(buffer, 0, bufferSize);
							dos.flush();
						} catch (OutOfMemoryError e) {			
				           e.printStackTrace();			           	
				        }
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						lSizeUploaded += bytesRead;
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
							iProgress = (int) ((100 * lSizeUploaded) / fileSize);
							progress = iProgress;
							
							if(System.currentTimeMillis() - oldTime >= 1000) {
								oldTime = System.currentTimeMillis();	
								listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, progress);
							}
				}
				conn.getInputStream().close();
				listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, progress);
				dos.flush();
				dos.close();
				fileInputStream.close();
				conn.disconnect();
				conn = null;
				// A removal during the transfer is reported as a failure with status 0, the
				// "removed" code.
				if(!currentItemUpload.mUploadToSDCard) {
					listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				} else {
					listener.onProgressChanged(UPLOAD_TYPE, currentItemUpload, 100);
					listener.onFinishedItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				}		
				break;
			case HTTP_HEADER_ERROR_SESSION:
			case HTTP_HEADER_ERROR_NO_PERMISSION:
			case HTTP_HEADER_ERROR_NO_FILES:
				listener.onFailItem(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			listener.onFailItem(UPLOAD_TYPE, currentItemUpload, currentItemUpload.mUploadToSDCard ? HTTP_HEADER_ERROR_UNKNOW : HTTP_HEADER_SUCCESS);
		}
	}
	
	/**
	 * Same as removeUploadItem but leaves the local file in place. The shared connection is cut
	 * only when mWaitingUploadToSDCard is false, and that flag is cleared either way. Runs under
	 * the instance lock, so it cannot interleave with the worker's locked assignment of conn.
	 */
	public synchronized void removeUploadItemWithExistFileKey(BaseItem item) {
		try {
			item.mUploadToSDCard = false;
			currentListUpload.getList().remove(item);
			item.cancelDownloadUpload();
			if(!item.mWaitingUploadToSDCard) {
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			}
			item.mWaitingUploadToSDCard = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void uploadOneFolder(BaseItem currentItemUpload) {
	}
	
	/**
	 * Sends items without a key through uploadOneFile and items that already have one through
	 * uploadOneFileWithExistFileKey. Setting mUploadToSDCard first arms the cancel switch that
	 * both upload loops test.
	 */
	private void upload() {
		BaseItem currentItemUpload;
		while(!isAbortedUpload && currentListUpload.getCount() > 0) {
			currentItemUpload = currentListUpload.remove(0);
			if (currentItemUpload instanceof FileItemModel) {
				currentItemUpload.mUploadToSDCard = true;
				listener.onStartDownloadUpload(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				if(currentItemUpload.mKey == null || currentItemUpload.mKey.equals("")) {
					uploadOneFile(currentItemUpload);
				} else {
					uploadOneFileWithExistFileKey(currentItemUpload);
				}
			} else {
				uploadOneFolder(currentItemUpload);
			}
		}		
	}
	
	/**
	 * Items that are not FileItemModel are dropped without a callback. mUploadToSDCard is not set
	 * here because uploadFromCamera never reads it.
	 */
	private void cameraUpload() {
		BaseItem currentItemUpload;
		while(!isAbortedUploadCamera && currentCameraListUpload.getCount() > 0) {
			currentItemUpload = currentCameraListUpload.remove(0);
			if (currentItemUpload instanceof FileItemModel) {
				listener.onStartDownloadUpload(UPLOAD_TYPE, currentItemUpload, HTTP_HEADER_SUCCESS);
				uploadFromCamera(currentItemUpload);
			}
		}		
	}
	
	/**
	 * Each pass drains the queue and reports onCompletedAll, so the listener can get that call
	 * more than once per worker run. stopDownloadIfDone checks and stops in one locked call. A
	 * start call made during a pass is therefore either picked up by another pass or sees the
	 * abort flag and launches a new thread.
	 */
	Runnable mRunableDownload = new Runnable() {

		@Override
		public void run() {
			try {
				do {
					download();
					listener.onCompletedAll(DOWNLOAD_TYPE);
				} while (!stopDownloadIfDone());
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception escaping download(), including one thrown by a listener callback,
				// ends the worker and clears the whole queue through stopDownload.
				listener.onInterupt(DOWNLOAD_TYPE, HTTP_HEADER_ERROR_UNKNOW);
				stopDownload();
			}			
		}
		
	};
	
	/**
	 * Same drain-and-recheck loop as the download worker, over the camera queue.
	 */
	Runnable mRunnableCamera = new Runnable() {

		@Override
		public void run() {
			try {
				do {
					cameraUpload();
					listener.onCompletedAll(UPLOAD_TYPE);
				} while (!stopCameraUploadIfDone());
			} catch (Exception ex) {
				ex.printStackTrace();
				listener.onInterupt(UPLOAD_TYPE, HTTP_HEADER_ERROR_UNKNOW);
				stopCameraUpload();
			}			
		}
		
	};
	
	/**
	 * Same drain-and-recheck loop as the download worker, over the normal upload queue.
	 */
	Runnable mRunableUpload = new Runnable() {

		@Override
		public void run() {
			try {
				do {
					upload();
					listener.onCompletedAll(UPLOAD_TYPE);
				} while (!stopUploadIfDone());
			} catch (Exception ex) {
				ex.printStackTrace();
				listener.onInterupt(UPLOAD_TYPE, HTTP_HEADER_ERROR_UNKNOW);
				stopUpload();
			}
		}
		
	};
	
	/**
	 * Clearing mDownloadToSDCard makes the copy loop in downloadOneFile stop and report 0. The
	 * partial local file is deleted when fullPath is non-empty; a null fullPath throws, and the
	 * catch skips the remaining steps. The shared request is aborted only when
	 * mWaitingDownloadToSDCard is false.
	 */
	public synchronized void removeDownloadItem(BaseItem item) {
		try {
			item.mDownloadToSDCard = false;
			currentListDownload.getList().remove(item);
			if(!item.fullPath.equals("")) {
				FileFolderManager.getInstance(context).setPathNoCreateFolder(item.fullPath);
				FileFolderManager.getInstance(context).removeFile(FileFolderManager.getInstance(context).getPath() + "/" + item.mName);
			}		
			item.cancelDownloadUpload();
			if(!item.mWaitingDownloadToSDCard) {
				if (httPostDownload != null && !httPostDownload.isAborted()) {
					httPostDownload.abort();
					httPostDownload = null;
				}
			}
			item.mWaitingDownloadToSDCard = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Mirrors removeDownloadItem for uploads: it clears mUploadToSDCard to stop the upload loops,
	 * deletes the file at the fullPath folder plus "/" plus mName, and disconnects conn unless the
	 * item is waiting.
	 */
	public synchronized void removeUploadItem(BaseItem item) {
		try {
			item.mUploadToSDCard = false;
			currentListUpload.getList().remove(item);
			if(!item.fullPath.equals("")) {
				FileFolderManager.getInstance(context).setPathNoCreateFolder(item.fullPath);
				FileFolderManager.getInstance(context).removeFile(FileFolderManager.getInstance(context).getPath() + "/" + item.mName);
			}		
			item.cancelDownloadUpload();
			if(!item.mWaitingUploadToSDCard) {
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			}
			item.mWaitingUploadToSDCard = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * When idle, the caller's list object itself becomes the queue that download() removes items
	 * from; when busy, its items are appended to the running queue. Because stopDownload nulls
	 * workerDownload, an idle call always starts a fresh Thread.
	 */
	public synchronized void startDownloadThread(ListFileFolderModel list) {
		if (workerDownload == null) {
			workerDownload = new Thread(mRunableDownload);
		}
		if (workerDownload.isInterrupted() || isAbortedDownload) {		
			currentListDownload = list;
			isAbortedDownload = false;
			workerDownload.start();

		} else {				
			currentListDownload.add(list);					
		}
		isAbortedDownload = false;
	}
	
	/**
	 * Same launch-or-append rule as startDownloadThread, for the normal upload queue.
	 */
	public synchronized void startUploadThread(ListFileFolderModel list) {
		if (workerUpload == null) {
			workerUpload = new Thread(mRunableUpload);
		}
		if (workerUpload.isInterrupted() || isAbortedUpload) {
			currentListUpload = list;
			isAbortedUpload = false;
			workerUpload.start();
		} else {
			currentListUpload.add(list);				
		}
		isAbortedUpload = false;
	}
	
	/**
	 * Same launch-or-append rule as startDownloadThread, for the camera queue.
	 */
	public synchronized void startCameraUploadThread(ListFileFolderModel list) {
		if (camearUpload == null) {
			camearUpload = new Thread(mRunnableCamera);
		}
		if (camearUpload.isInterrupted() || isAbortedUploadCamera) {
			currentCameraListUpload = list;
			isAbortedUploadCamera = false;
			camearUpload.start();
		} else {
			currentCameraListUpload.add(list);				
		}
		isAbortedUploadCamera = false;
	}
	
	/** Stops the worker unless startDownloadThread queued more after its loop ran dry. */
	private synchronized boolean stopDownloadIfDone() {
		if (!isAbortedDownload && currentListDownload.getCount() > 0)
			return false;
		// Done or aborted: stopDownload also clears any leftovers and aborts a request still open.
		stopDownload();
		return true;
	}

	/**
	 * Public entry that the worker also calls on its way out. The nested removeDownloadItem calls
	 * take the same lock again, which Java's reentrant monitors allow. Each queued item loses its
	 * partial file before the queue is cleared and the shared request is aborted.
	 */
	public synchronized void stopDownload() {
		try {
			Log.v("Stop download File");
			isAbortedDownload = true;
			if (workerDownload != null && !workerDownload.isInterrupted()) {
				workerDownload.interrupt();			
			}
			workerDownload = null;
			// Walks from the end because removeDownloadItem deletes from this list, and going
			// backward keeps the unvisited indices stable.
			for(int i = currentListDownload.getCount() - 1; i >= 0; i--) {
				removeDownloadItem(currentListDownload.getItem(i));
			}
			currentListDownload.clear();
			if (httPostDownload != null && !httPostDownload.isAborted()) {
				httPostDownload.abort();
				httPostDownload = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Stops the worker unless startCameraUploadThread queued more after its loop ran dry. */
	private synchronized boolean stopCameraUploadIfDone() {
		if (!isAbortedUploadCamera && currentCameraListUpload.getCount() > 0)
			return false;
		stopCameraUpload();
		return true;
	}

	/**
	 * Aborts the camera worker. Queued camera items pass through removeUploadItem, and the shared
	 * upload connection is disconnected, which can also cut a transfer on the normal upload
	 * worker.
	 */
	public synchronized void stopCameraUpload() {
		try {
			Log.v("Stop upload File");
			isAbortedUploadCamera = true;
			if (camearUpload != null && !camearUpload.isInterrupted()) {
				camearUpload.interrupt();			
			}
			camearUpload = null;
			// removeUploadItem deletes from the normal upload list, not this one, so the forward
			// walk does not skip entries; clear() then empties this queue.
			for(int i = 0; i < currentCameraListUpload.getCount(); i++) {
				removeUploadItem(currentCameraListUpload.getItem(i));
			}
			currentCameraListUpload.clear();
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Stops the worker unless startUploadThread queued more after its loop ran dry. */
	private synchronized boolean stopUploadIfDone() {
		if (!isAbortedUpload && currentListUpload.getCount() > 0)
			return false;
		stopUpload();
		return true;
	}

	/**
	 * Same teardown as stopDownload for the normal upload queue, ending with a disconnect of the
	 * shared connection.
	 */
	public synchronized void stopUpload() {
		try {
			Log.v("Stop upload File");
			isAbortedUpload = true;
			if (workerUpload != null && !workerUpload.isInterrupted()) {
				workerUpload.interrupt();			
			}
			workerUpload = null;
			for(int i = currentListUpload.getCount() - 1; i >= 0; i--) {
				removeUploadItem(currentListUpload.getItem(i));
			}
			currentListUpload.clear();
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int getDownloadItemCount() {
		return currentListDownload.getCount() + 1;
	}	
	
	public static String getMessageSuccessDownload(Context context) {
		return context.getString(R.string.download_success);
	}
	
	public static String getMessageSuccessUpload(Context context) {
		return context.getString(R.string.upload_success);
	}
	
	/**
	 * Maps a download status to a localized message. 0 gives the "removed" text used after
	 * cancellation, HTTP_HEADER_NEW_ERROR shares the "no files" text, and every unlisted code
	 * gives the unknown-error text.
	 */
	public static String getMessageErrorDownload(Context context, int statusDownload) {
		String str = "";
		switch (statusDownload) {
		case HTTP_HEADER_SUCCESS:
			str = context.getString(R.string.download_error_remove);
			break;
		case HTTP_HEADER_ERROR_SESSION:
			str = context.getString(R.string.download_error_session);
			break;
		case HTTP_HEADER_ERROR_NO_PERMISSION:
			str = context.getString(R.string.download_error_no_permission);
			break;
		case HTTP_HEADER_ERROR_NO_FILES:
		case HTTP_HEADER_NEW_ERROR:
			str = context.getString(R.string.download_error_no_files);
			break;
		default:
			str = context.getString(R.string.download_error_unknow);
			break;
		}
		return str;
	}
	
	/**
	 * Like getMessageErrorDownload, plus distinct texts for no disk space and for both permission
	 * codes. HTTP_HEADER_ERROR_SAME_FILE_NAME falls to the unknown-error text, because
	 * uploadOneFile retries it instead of reporting it.
	 */
	public static String getMessageErrorUpload(Context context, int statusDownload) {
		String str = "";
		switch (statusDownload) {
		case HTTP_HEADER_SUCCESS:
			str = context.getString(R.string.upload_error_remove);
			break;
		case HTTP_HEADER_ERROR_SESSION:
			str = context.getString(R.string.upload_error_session);
			break;
		case HTTP_HEADER_NO_SPACE_DISK:
			str = context.getString(R.string.upload_error_no_space);
			break;
		case HTTP_HEADER_ERROR_NO_PERMISSION_EXT:
		case HTTP_HEADER_ERROR_NO_PERMISSION:
			str = context.getString(R.string.upload_error_no_permission);
			break;
		case HTTP_HEADER_ERROR_NO_FILES:
		case HTTP_HEADER_NEW_ERROR:
			str = context.getString(R.string.upload_error_no_files);
			break;
		default:
			str = context.getString(R.string.upload_error_unknow);
			break;
		}
		return str;
	}
	
	/**
	 * Taken from the first getInstances call. Every callback runs on the worker thread that
	 * triggers it, not on the caller's thread.
	 */
	OnFileUploadDownloadListener listener;
	/**
	 * type is UPLOAD_TYPE or DOWNLOAD_TYPE. Status arguments use the HTTP_HEADER_* codes, and
	 * onFailItem with 0 means the item was removed.
	 */
	public interface OnFileUploadDownloadListener {
		void onProgressChanged(int type, BaseItem item, int progress);
		void onFinishedItem(int type, BaseItem item, int status);
		void onFailItem(int type, BaseItem item, int errorStatus);
		void onInterupt(int type, int status);
		void onCompletedAll(int type);
		void onReDownloadUploadItem(int type, BaseItem item);
		void onStartDownloadUpload(int type, BaseItem item, int status);
	}
}
