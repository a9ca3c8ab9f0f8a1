package utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * This class allows the management of the network connectivity.
 * It could be used to create, handle and automatically use an http connection
 * to access resources from the web.
 */
public class NetworkManager {
	
	public final static String PHILOSPACE_PROXYENABLED_PARAM = "proxy_enabled";
	public final static String PHILOSPACE_PROXYADDRESS_PARAM = "proxy_host";
	public final static String PHILOSPACE_PROXYPORT_PARAM = "proxy_port";
	public final static String JAVA_PROXYADRRESS_PARAM = "network.proxy_host";
	public final static String JAVA_PROXYPORT_PARAM = "network.proxy_port";
	
	/**
	 * Built lazily in getDefault without locking, so concurrent first calls may each create one.
	 */
	private static NetworkManager defaultManager=null;
	
	private boolean proxyEnabled = false;
	private String proxyAddress=null;
	private String proxyPort=null;
	private Proxy proxy=null;
	
	private HttpConnectionManager httpConnectionManager = null;

	/**
	 * Creates a network manager that uses the proxy given by the system properties
	 * proxy_enabled, proxy_host and proxy_port, if enabled.
	 */
	public NetworkManager() {
		// Only "true", in any case, enables the proxy; a missing property means direct
		// connections.
		proxyEnabled = Boolean.parseBoolean(System.getProperty(PHILOSPACE_PROXYENABLED_PARAM));
		proxyAddress = System.getProperty(PHILOSPACE_PROXYADDRESS_PARAM);
		proxyPort = System.getProperty(PHILOSPACE_PROXYPORT_PARAM);
		if (proxyEnabled) {
			// With the proxy enabled, a missing or non-numeric port throws here and the manager is
			// not created.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
		}
	}
	
	/**
	 * Creates and returns a new HTTPClient appropriately initialized. 
	 * The method allows passing a connection manager to the client
	 * @param connectionManager The connection manager to use with the HTTPClient
	 * @return A new HTTPClient initialized for the connection, or null if no connection manager is given
	 */
	public HttpClient getHttpClient(HttpConnectionManager connectionManager) {
		// A null manager yields null, so callers must check the result.
		if (connectionManager != null) {
			HttpClient httpClient =new HttpClient(connectionManager);
			if (proxyEnabled) {
				httpClient.getHostConfiguration().setProxy(proxyAddress, Integer
						.parseInt(proxyPort));
			}
			return httpClient;
		}
		return null;
	}

	/**
	 * Creates and returns a new HTTPClient appropriately initialized,
	 * using a new Simple connection manager.
	 * @return A new HTTPClient initialized for the connection
	 */
	public HttpClient getHttpClient() {
			return getHttpClient(new SimpleHttpConnectionManager());
	}
	
	/**
	 * Checks whether a remote object exists
	 * 
	 * @param remoteObjectURL
	 *            - The URL of the remote object
	 * @return <i>true</i> if it exists; <i>false</i> otherwise.
	 * @throws HttpException
	 * @throws IOException
	 */
	public boolean remoteObjectExists(String remoteObjectURL) throws HttpException, IOException {
		if (remoteObjectURL != null) {
			// Created once and reused by every later check on this instance.
			if (this.httpConnectionManager == null) {
				this.httpConnectionManager = new MultiThreadedHttpConnectionManager();
			}
			HttpClient httpClient = this.getHttpClient(httpConnectionManager);
			
				// validates the URL, throwing MalformedURLException if invalid
				new URL(remoteObjectURL);
				
					String urlstr =  URIUtil.encodePath(remoteObjectURL);
					HeadMethod headMethod = new HeadMethod(urlstr);
					int status = httpClient.executeMethod(headMethod);
					// Released before the status is examined so the pooled connection is returned
					// even when the method recurses.
					headMethod.releaseConnection();
					
					// Only 200 counts as existing; any other status falls through to the
					// query-less retry.
					if (status == HttpURLConnection.HTTP_OK) {
						return true;
					}
					
					// Retry without the query string
					if (remoteObjectURL.contains("?")) {
						// urlSp[0] is the part before the first '?', so the retry has no '?' and
						// the recursion stops after one level.
						String[] urlSp = remoteObjectURL.split("\\?");
						return remoteObjectExists(urlSp[0]);
						
					} else {
						return false;
					}
			

		}
		return false;
	}

	/**
	 * Open a connection to the given URL and return a InputStream to read the
	 * content that is linked at the given URL
	 * 
	 * @param urlStr
	 *            URL of the resource you want to open and read
	 * @param acceptedContentTypes
	 *            The content-types accepted by the client
	 * @return An InputStream that can be used to read the content
	 */
	public InputStream URLOpenStream(String urlStr, String acceptedContentTypes) throws MalformedURLException, IOException {
		return URLOpenStream(new URL(urlStr), acceptedContentTypes);
	}

	/**
	 * Open a connection to the given URL and return a InputStream to read the
	 * content that is linked at the given URL
	 * 
	 * @param urlStr
	 *            URL of the resource you want to open and read
	 * @return An InputStream that can be used to read the content
	 */
	public InputStream URLOpenStream(String urlStr) throws MalformedURLException, IOException, SocketTimeoutException {
		return URLOpenStream(new URL(urlStr));
	}
	
	/**
	 * Open a connection to the given URL and return a InputStream to read the
	 * content that is linked at the given URL
	 * 
	 * @param url
	 *            URL of the resource you want to open and read
	 * @return An InputStream that can be used to read the content
	 */
	public InputStream URLOpenStream(URL url) throws MalformedURLException, IOException, SocketTimeoutException {
		return URLOpenStream(url, null);
		
	}
	
	/**
	 * Open a connection to the given URL and return a InputStream to read the
	 * content that is linked at the given URL
	 * 
	 * @param url
	 *            URL of the resource you want to open and read
	 * @param acceptedContentTypes
	 *            The content-types accepted by the client
	 * @return An InputStream that can be used to read the content
	 */
	public InputStream URLOpenStream(URL url, String acceptedContentTypes) throws IOException, SocketTimeoutException {
			URLConnection urlConnection = getURLconnection(url);
			// Connect timeout 8000 ms (8 s), read timeout 80000 ms (80 s).
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(80000);
			/* Set accept content type */
			if (acceptedContentTypes != null) {
				urlConnection.setRequestProperty("accept",acceptedContentTypes);
				// The User-agent header is sent only when content types are given.
				urlConnection.setRequestProperty("User-agent","annotation-client-swickynotes2.7");
			}
			urlConnection.connect();
			// Non-HTTP connections skip the status check and return their stream directly.
			if (urlConnection instanceof HttpURLConnection) {
				int response = ((HttpURLConnection) urlConnection)
						.getResponseCode();
				// Any status other than 200 becomes an IOException, including redirects the
				// connection does not follow.
				if (response != HttpURLConnection.HTTP_OK) {
					throw new IOException("Connot connect to: " + url);
				}
			}
			return urlConnection.getInputStream();
	}

	/**
	 * Generates an URL connection
	 * 
	 * @param url
	 *            - The URL of the connection
	 * @return The URL connection through the proxy if enabled, else a direct connection
	 * @throws IOException
	 */
	public URLConnection getURLconnection(URL url) throws IOException {
		URLConnection urlConnect = null;
		// proxy is non-null only when the constructor found the proxy enabled.
		if (proxyEnabled && proxy != null)
			urlConnect = url.openConnection(proxy);
		else
			urlConnect = url.openConnection(Proxy.NO_PROXY);

		return urlConnect;
	}
	
	public URLConnection getURLconnection(URL url, int ms) throws IOException {
		URLConnection urlConnection  = getURLconnection(url);
		// Only the connect timeout changes; the read timeout keeps its default.
		urlConnection.setConnectTimeout(ms);
		return urlConnection;
	}

	/**
	 * Check the connectivity with some remote URL
	 * 
	 * @param urlStr
	 *            - The URL to check
	 * @return <i>true</i> if it exists; <i>false</i> otherwise.
	 * @throws MalformedURLException
	 */
	public boolean checkConnection(String urlStr) throws MalformedURLException {
		URL url = new URL(urlStr);
		return checkConnection(url);
	}

	/**
	 * Check the connectivity with some remote URL
	 * 
	 * @param url
	 *            The URL to check
	 * @return true if it exists; false otherwise.
	 */
	public boolean checkConnection(URL url) {
		try {
			URLConnection urlConnect = getURLconnection(url);
			// No response status is read, so any host that accepts the connection counts as
			// reachable.
			urlConnect.connect();
		} catch (IOException e) {
			// Do not show the stack trace
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves the data type of some remote object
	 * given ad the URL line
	 * 
	 * @param urlStr The URL of the remote object of interest
	 * @return The MIME-type of the remote object
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String getDataType(String urlStr) throws MalformedURLException, IOException{
		return getDataType( new URL(urlStr));
	}
	
	/**
	 * Retrieves the data type of some remote object
	 * given ad the URL line
	 * 
	 * @param url The URL of the remote object of interest
	 * @return The MIME-type of the remote object
	 * @throws IOException
	 */
	public String getDataType(URL url) throws MalformedURLException, IOException{
		URLConnection urlConnection = getURLconnection(url);
		if (urlConnection instanceof HttpURLConnection) {
			HttpURLConnection httpConn = ((HttpURLConnection) urlConnection);
			
				httpConn.connect();
				// The value is the raw header, which may carry parameters, e.g. "text/html;
				// charset=UTF-8"; null for non-HTTP URLs.
				return httpConn.getContentType();
				
			
		}
		return null;
	}

	/**
	 * Check the listening of some proxy in the network
	 * 
	 * @param proxyAddress
	 *            the name or address of the proxy
	 * @param proxyPort
	 *            the port on which the proxy is listening
	 * @return true if is listening; false otherwise
	 */
	public boolean checkProxyReachability(String proxyAddress, int proxyPort) {
		try {
			// Any failure, including an unknown host, yields false.
			Socket s = new Socket(proxyAddress, proxyPort);
			s.close();

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if a local machine port is in use
	 * 
	 * @param port
	 *            the port to check in the local system
	 * @return true if it is free; false otherwise
	 */
	public static boolean checkLocalPort(int port) {
		ServerSocket s = null;
		try {
			// Port 0 binds any free port, so checkLocalPort(0) returns true.
			s = new ServerSocket(port);
			s.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the default networking manager. If it does not exist yet, it is created.
	 * 
	 * @return The default networking manager
	 */
	public static NetworkManager getDefault() {
		if (defaultManager == null) {
			defaultManager = new NetworkManager();
		}
		return defaultManager;
	}
	

}
