/*
 * Downloads one HTTP GET or POST response on a background thread into either a caller's in-memory
 * stream or a file, and reports progress and the outcome to a TaskListener. doInBackground builds
 * the client, sends the request with gzip accepted, and copies the body in chunks through a buffer
 * borrowed from ByteBufferBag. onPostExecute returns that buffer, deletes a partial file on
 * failure and calls the listener's finish, cancel or error callback. A very short body containing
 * "disconnected" makes the task post a reconnect to its handler's thread, wait for it, and retry,
 * with at most three requests in all. Cookies live in one static store shared by every task, so a
 * session set by one download carries over to the next.
 */
package pl.melterel.template;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class FileLoadTask extends QueueAsyncTask
{
	private static final String TAG = "FileLoadTask";
	/**
	 * Carries a plain message for failures the task detects itself, such as an unknown method, an
	 * HTTP error status, an empty body, a cancel or a failed reconnect; doInBackground keeps only
	 * this message in errorDescription.
	 */
	public static class LoadTaskException extends Exception
	{
		static final long serialVersionUID = 7771410248830800135L;
		public LoadTaskException(String description)
		{
			super(description);
		}
	}
	/**
	 * Requested size in bytes of the buffer borrowed from ByteBufferBag; each channel read moves
	 * at most one buffer's worth.
	 */
	private static final int bufSize = 65536;
	/**
	 * Only bodies of at most this many bytes are checked for the disconnected marker; longer ones
	 * are taken as real data without looking.
	 */
	private static final int startLength = 20;

	/**
	 * Static, so every task sends and receives cookies through the same store; localContext is
	 * passed to each execute call below.
	 */
	private static CookieStore cookieStore = new BasicCookieStore();
	private static HttpContext localContext = new BasicHttpContext();
	static
	{
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	private volatile String method;
	private volatile String url;
	/**
	 * File destination; when non-null it takes priority over stream, the file is truncated on each
	 * attempt and it is deleted on failure.
	 */
	private volatile String path;
	/**
	 * Destination when path is null; the body is appended to it, and it is reset when a
	 * disconnected marker is dropped.
	 */
	private volatile ByteArrayOutputStream stream;
	private volatile HttpEntity content;
	private ByteBuffer buf;
	private volatile HttpRequestBase requestBase;
	private volatile Handler handler;
	private volatile TaskListener listener;
	private volatile boolean secure;
	/**
	 * Set by cancel from another thread and polled after each chunk in doInBackground, hence
	 * volatile.
	 */
	private volatile boolean canceled;
	/**
	 * Monitor the background thread waits on while a reconnect is requested; it is handed to
	 * ProdManager.connect.
	 */
	private final Object lock = new Object();
	private volatile boolean disconnected = false;
	private volatile boolean success;
	private volatile String errorDescription;
	/**
	 * Expected body size in bytes used for progress; zero or less turns progress reporting off.
	 */
	private volatile int maxProgress;
	private static final int timeout = 60000;
	/**
	 * Memory-target variant: path stays null, so doInBackground writes into stream. The
	 * no-argument Handler binds to the constructing thread's looper, which is where the reconnect
	 * is later posted.
	 */
	public FileLoadTask(String method, String url, ByteArrayOutputStream stream, HttpEntity content, boolean secure)
	{
		this.method = method;
		this.url = url;
		this.stream = stream;
		this.content = content;
		this.secure = secure;
		handler = new Handler();
	}
	/**
	 * File-target variant: stream stays null and the body goes to path.
	 */
	public FileLoadTask(String method, String url, String path, HttpEntity content, boolean secure)
	{
		this.method = method;
		this.url = url;
		this.path = path;
		this.content = content;
		this.secure = secure;
		handler = new Handler();
	}
	public void setFileLoadTaskListener(TaskListener listener)
	{
		this.listener = listener;
	}
	public void setMaxProgress(int maxProgress)
	{
		this.maxProgress = maxProgress;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		FileOutputStream fileStream = null;
		try
		{
			String urlString = url;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			if (secure)
			{
				urlString = url.replace("http://", "https://");
				SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
				sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpParams param = httpClient.getParams();
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sslFactory, 443));
				ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(param, schemeRegistry);
				httpClient = new DefaultHttpClient(connectionManager, param);
			}
			// Both the connect and the read timeout are 60 seconds; they reach the request through
			// setParams below.
			HttpParams requestParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(requestParams, timeout);
			HttpConnectionParams.setSoTimeout(requestParams, timeout);
			// Because the request advertises gzip, this interceptor wraps a gzip-encoded entity in
			// a decompressing one before the body is read, so byte counts and progress are in
			// decompressed bytes.
			httpClient.addResponseInterceptor(new HttpResponseInterceptor()
			{
				public void process(final HttpResponse response, final HttpContext context)
						throws HttpException, IOException
				{
					HttpEntity entity = response.getEntity();
					Header contentEncoding = entity.getContentEncoding();
					if (contentEncoding != null)
					{
						HeaderElement[] codecs = contentEncoding.getElements();
						for (HeaderElement codec : codecs)
						{
							if (codec.getName().equalsIgnoreCase("gzip"))
							{
								response.setEntity(new GzipDecompressingEntity(response.getEntity()));
								return;
							}
						}
					}
				}
			});
			// Method names are matched after upper-casing, so the case does not matter; a POST
			// with null content is sent without a body, and any other method fails before a
			// request is made.
			if (method.toUpperCase().equals("GET"))
			{
				requestBase = new HttpGet(urlString);
			}
			else if (method.toUpperCase().equals("POST"))
			{
				requestBase = new HttpPost(urlString);
				if(content != null)
					((HttpPost)requestBase).setEntity(content);
			}
			else throw new LoadTaskException("Nieznana metoda: " + method);
			requestBase.setParams(requestParams);
			requestBase.setHeader("Accept-Encoding", "gzip");
			buf = ByteBufferBag.getInstance().getBuffer(bufSize);
			// Each pass is one full request; the loop ends after a normal body or after the third
			// disconnected reply.
			int tries = 0;
			while(true)
			{
				tries++;
				HttpResponse response = httpClient.execute(requestBase, localContext);
				int statusCode = response.getStatusLine().getStatusCode();
				// Any 4xx or 5xx status aborts at once with the code in the message; no retry is
				// made.
				if (statusCode >= 400) throw new LoadTaskException(String.format("Server error. Status code: %d", statusCode));
				// Progress is published only after at least updateStep new bytes since the last
				// update, so about 200 updates per download; for example maxProgress 1,000,000
				// gives updateStep 5000. Below 200, updateStep is 0 and every chunk is published.
				// The counters restart on each retry.
				int progressBytes = 0, lastUpdateBytes = 0, totalBytesRead = 0, updateStep = maxProgress/200;
				ReadableByteChannel byteChannel = Channels.newChannel(response.getEntity().getContent());
				if(path == null)
				{
					while(true)
					{
						// buf is cleared after each chunk, so every read fills it from index 0 and
						// the first bytesReadNow bytes of its backing array are exactly this
						// chunk.
						int bytesReadNow = byteChannel.read(buf);
						if(bytesReadNow == -1) break;
						((Buffer) buf).flip();
						stream.write(buf.array(), 0, bytesReadNow);
						((Buffer) buf).clear();
						if(maxProgress > 0)
						{
							progressBytes += bytesReadNow;
							if(progressBytes - lastUpdateBytes >= updateStep)
							{
								publishProgress(progressBytes, maxProgress);
								lastUpdateBytes = progressBytes;
							}
						}
						totalBytesRead += bytesReadNow;
						// A cancel is noticed only between chunks; the exception leaves success
						// false, so onPostExecute reports the cancel.
						if(canceled) throw new LoadTaskException("Canceled");
					}
				}
				else
				{
					// Opened without append, so a retry starts the file from empty.
					fileStream = new FileOutputStream(path);
					FileChannel fileChannel = fileStream.getChannel();
					while(true)
					{
						int bytesReadNow = byteChannel.read(buf);
						if(bytesReadNow == -1) break;
						((Buffer) buf).flip();
						fileChannel.write(buf);
						((Buffer) buf).clear();
						if(maxProgress > 0)
						{
							progressBytes += bytesReadNow;
							if(progressBytes - lastUpdateBytes >= updateStep)
							{
								publishProgress(progressBytes, maxProgress);
								lastUpdateBytes = progressBytes;
							}
						}
						totalBytesRead += bytesReadNow;
						if(canceled) throw new LoadTaskException("Canceled");
					}
					fileStream.close();
				}
				// An empty body is an error even when the status is below 400.
				if(totalBytesRead == 0) throw new LoadTaskException("Brak danych");
				// A very short response containing "disconnected" means the session was lost
				if (path == null)
					disconnected = totalBytesRead <= startLength && stream.toString("UTF-8").contains("disconnected");
				else if (totalBytesRead <= startLength)
				{
					// File mode keeps no copy of the body in memory, so at most startLength chars
					// are read back from the file just written.
					char[] chars = new char[startLength];
					InputStreamReader reader = new InputStreamReader(new FileInputStream(path), Charset.forName("UTF-8"));
					int size = reader.read(chars);
					reader.close();
					String str = new String(chars, 0, size);
					disconnected = str.contains("disconnected");
				}
				else disconnected = false;
				if (disconnected)
				{
					// The marker is dropped so that the retried body is all the caller gets.
					if (path == null) stream.reset();
					// The lock is held from the post until wait releases it, so the reconnect
					// cannot notify before this thread waits.
					synchronized (lock)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								ProdManager.getInstance().connect(lock);
							}
						});
						lock.wait();
					}
				}
				// tries starts at 1, so the third disconnected reply leaves the loop with
				// disconnected still true, and the check below turns that into an error.
				if (!disconnected || tries > 2) break;
			}
			if (disconnected) throw new LoadTaskException("Nie można połączyć się z serwerem");
			success = true;
			// Cleared so the cleanup below does not close the stream again; after an exception it
			// stays set and the open file gets closed.
			fileStream = null;
		}
		catch (Exception e)
		{
			// Only the message is kept; onPostExecute passes it to onError unless the task was
			// canceled.
			errorDescription = e.getMessage();
		}
		if (fileStream != null)
		{
			try
			{
				fileStream.close();
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// The values are the bytes received so far and maxProgress, in the order given to
		// publishProgress.
		if(listener != null) listener.onProgress(values[0], values[1]);
	}
	@Override
	protected void onPostExecute(Void v)
	{
		// Returns the pooled buffer on every outcome; buf is null only if the task failed before
		// borrowing it.
		if(buf != null) ByteBufferBag.getInstance().putBuffer(buf);
		if(listener != null)
		{
			if(success) listener.onFinished();
			else
			{
				if(canceled)
				{
					// The partial file is removed after both a cancel and an error, so it is never
					// left behind after a failure.
					if(path != null) (new File(path)).delete();
					listener.onCanceled();
				}
				else
				{
					if(path != null) (new File(path)).delete();
					listener.onError(14, errorDescription);
				}
			}
		}
		super.onPostExecute(v);
	}
	@Override
	protected void cancel()
	{
		// Guarded so repeated calls notify and cancel only once. If the task has a queue but is
		// not running in it, the listener hears onCanceled here directly.
		if(!canceled)
		{
			canceled = true;
			if(queue != null && !queue.taskIsRunning(this) && listener != null) listener.onCanceled();
			super.cancel();
		}
	}
}
