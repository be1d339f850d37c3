/*
 * Sends a byte body as an HTTP POST on a new thread for each request and reports the outcome to a
 * caller-supplied Handler. On status 200 the handler gets the response stream. Codes of 500 and
 * above, and any exception, go to the silent error callback; every other code goes to the loud
 * one. post() starts a thread unless the request is low priority and the shared count of running
 * low-priority threads has reached eight, in which case the request is dropped and the handler is
 * never called.
 */
package com.bralevio.rc.PKPWR;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts requests on worker threads.
 * 
 * Low-priority threads are limited to 8; if you exceed that, requests
 * are dropped. High-priority threads are unlimited.
 */

public class OurHttpClient {

	/**
	 * Count of low-priority threads currently inside run(). It is read and changed only through
	 * the synchronized static methods below, which all lock on the class.
	 */
	private static int _nLopriorityThreads = 0;
	
	private static synchronized int nLopriorityThreads() {
		return _nLopriorityThreads;
	}

	private static synchronized void incrementLopriorityThreads() {
		++_nLopriorityThreads;
	}

	private static synchronized void decrementLopriorityThreads() {
		--_nLopriorityThreads;
	}

	private static final int MAX_LOPRIORITY_THREADS = 8;
	
	/**
	 * Holds one call's arguments and is handed unchanged to its worker thread.
	 */
	private static class Request {

		private String _url;
		private String _method;
		private byte[] _body;
		private String _additionalInfo;
		private Handler _handler;

		public Request(String url, String method, byte[] body, String additionalInfo, Handler handler) {

			_url = url;
			_method = method;
			_body = body;
			_additionalInfo = additionalInfo;
			_handler = handler;
		}

		public 	String url() {

			return _url;
		}

		public 	String method() {

			return _method;
		}

		public 	byte[] body() {

			return _body;
		}

		public 	String additionalInfo() {

			return _additionalInfo;
		}

		public 	Handler handler() {
			
			return _handler;
		}
	}

	private static class OurThread extends Thread {

		private Request _request;
		private boolean _highPriority;
		
		public OurThread(Request request, boolean highPriority) {
			
			_request = request;
			_highPriority = highPriority;
		}
		
		public void run() {

			if (!_highPriority)
				incrementLopriorityThreads();
			
			// A fresh request and client are built on every run, so nothing is shared between
			// worker threads except the counter.
			HttpPost httppost = new HttpPost(_request.url());
			httppost.setHeader("User-Agent", "Nobex/Client/DR");
			httppost.setHeader("Accept", "application/vnd.bralevio-rcr");

			try {

				httppost.setEntity(new ByteArrayEntity(_request.body()));

				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setSocketBufferSize(params, 8192);

				HttpClient httpClient = new DefaultHttpClient(params);

				HttpResponse response = httpClient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// For example, 503 goes to onCommSilentError and 404 to onCommLoudError.
				if (code != 200) {
					if (code >= 500)
						_request.handler().onCommSilentError("HTTP code is " + code);
					else
						_request.handler().onCommLoudError("HTTP code is " + code);
				} else {
					HttpEntity result = response.getEntity();
					InputStream is = result.getContent();
					// HttpEntity reports a negative length when the size is unknown, and that
					// value is passed to process as is.
					int length = (int)result.getContentLength();
					_request.handler().process(_request.url(), _request.additionalInfo(), is, length);
					// The stream is closed only after process returns, and process's boolean
					// result is not used.
					is.close();
				}
			} catch (Exception e) {

				// This also catches exceptions thrown by the handler's own process call, which are
				// then reported as a silent error.
				_request.handler().onCommSilentError(e.toString());
			}

			if (!_highPriority)
				decrementLopriorityThreads();
		}
	}

	/**
	 * All callbacks run on the worker thread, not on the thread that called post.
	 */
	public interface Handler {

		boolean process(String url, String additionalInfo, InputStream response, int size);
		void onCommLoudError(String errorString);
		void onCommSilentError(String errorString);
	}

	public static void post(Handler handler, String url, String method, byte[] body, String additionalInfo, boolean highPriority) {

		// High-priority requests bypass the limit. With eight low-priority threads already
		// running, a ninth low-priority call returns without doing anything.
		if (highPriority || (nLopriorityThreads() < MAX_LOPRIORITY_THREADS)) {

			OurThread t = new OurThread(new Request(url, method, body, additionalInfo, handler), highPriority);
			t.start();
		}
	}
}
