/*
 * Sends HTTP GET and form POST requests through one client per instance and returns the response
 * body as a string. The constructor builds a thread-safe connection manager that registers only
 * plain http on port 80. getAns and postAns each reset the client parameters, execute the request,
 * record the responding host name and read the body through convertStreamToString. A 200 response
 * is also copied into the ans field; any other status or any exception returns a fixed message
 * instead, so callers can tell failures apart only by that text.
 */
package prireto.samsung.galaxy.note101;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.acra.ErrorReporter;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class serverCom {
	public DefaultHttpClient http_client;
	private ClientConnectionManager connectionManager;

	public HttpGet getter;
	public HttpPost poster;
	public String ans;
	public byte[] ansBytes;
	public Bitmap ansBitmap;
	public String fic;
	/**
	 * Cleared before each execute and set only after a response arrives, so a failed request
	 * leaves it empty.
	 */
	private String mLastRespondingHostName = "";

	public static DefaultHttpClient http_client_post = new DefaultHttpClient();
	public static DefaultHttpClient http_client_get  = new DefaultHttpClient();
	
	public serverCom() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered with this manager, so this client cannot route
		// requests that use any other scheme.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		this.connectionManager = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		this.http_client = new DefaultHttpClient(connectionManager, params);
		this.poster = new HttpPost();
		this.getter = new HttpGet();
		// ans starts as "0" and ansBytes holds its bytes; both keep these values until a request
		// succeeds.
		this.ans = "0";
		this.ansBytes = ans.getBytes();
		this.ansBitmap = null;
		this.fic = "";
	}

	private static UrlEncodedFormEntity initFormEnt(String test, String test_val)
			throws UnsupportedEncodingException {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(2);
		values.add(new BasicNameValuePair(test, test_val));

		UrlEncodedFormEntity ret = new UrlEncodedFormEntity(values);
		return ret;
	}

	/**
	 * Builds a URL-encoded body from eight name/value pairs, kept in the order given; every name
	 * is supplied by the caller rather than being a fixed key.
	 */
	private static UrlEncodedFormEntity initPostFormEnt(String fbid,
			String fbid_val, String email, String email_val, String fname,
			String fname_val, String lname, String lname_val, String api,
			String api_val, String products, String products_val, String link,
			String link_val, String referredby, String referredby_val)
			throws UnsupportedEncodingException {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(10);
		values.add(new BasicNameValuePair(fbid, fbid_val));
		values.add(new BasicNameValuePair(email, email_val));
		values.add(new BasicNameValuePair(fname, fname_val));
		values.add(new BasicNameValuePair(lname, lname_val));
		values.add(new BasicNameValuePair(api, api_val));
		values.add(new BasicNameValuePair(products, products_val));
		values.add(new BasicNameValuePair(link, link_val));
		values.add(new BasicNameValuePair(referredby, referredby_val));

		UrlEncodedFormEntity ret = new UrlEncodedFormEntity(values);
		return ret;
	}

	public String getAns(String Url, String name, String val)
			throws IOException {
		this.getter = new HttpGet(Url);

		HttpEntity ent = null;
		InputStream is = null;
		BufferedInputStream bis = null;

		// A fresh parameter set replaces the client's parameters on every call: HTTP/1.1, UTF-8
		// content charset and a 10,000 ms connection timeout.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		http_client.setParams(params);

		String ans = null;

		try {
			// Gzip is requested here and undone below only when the response's Content-Encoding
			// says gzip, so plain responses are read as they are.
			getter.setHeader("Accept-Encoding", "gzip");
			HttpContext httpContext = new BasicHttpContext();
			mLastRespondingHostName = "";
			HttpResponse response = http_client.execute(getter, httpContext);
			// The target host that execute stored in the context is lowercased; for example
			// Example.COM is kept as example.com.
			mLastRespondingHostName = ((HttpHost) httpContext
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).getHostName().toLowerCase();
			ent = response.getEntity();
			// Check the http response status code before reading the entity
			if (response.getStatusLine().getStatusCode() == 200) {
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				is = ent.getContent();
				if (contentEncoding != null
						&& contentEncoding.getValue()
								.equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}

				bis = new BufferedInputStream(is, 8000);
				this.ans = convertStreamToString(bis);
				ans = this.ans;
			} else{
				// A non-200 status leaves the ans field unchanged and returns the same message
				// that a failure returns.
				ans = "No RSS feed seems to be available in the URL which was entered, please try again.";
			}
		} catch (IOException e) {
			e.printStackTrace();
			ans = "No RSS feed seems to be available in the URL which was entered, please try again.";
		} catch (Exception e) {
			// Exceptions other than IOException are reported silently to the crash reporter with
			// the URL attached, and are not propagated.
			ErrorReporter.getInstance().putCustomData("serverComURL:", Url);
			ErrorReporter.getInstance().handleSilentException(e);
			ans = "No RSS feed seems to be available in the URL which was entered, please try again.";
		} finally {
			// Each close is guarded on its own because any of these may still be null when the
			// request failed early; consumeContent releases the entity so the connection can go
			// back to the manager.
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				bis.close();
			} catch (Exception e) {
			}
			try {
				ent.consumeContent();
			} catch (Exception e) {
			}
		}
		return ans;
	}

	public String postAns(String Url, String fbid, String fbid_val,
			String email, String email_val, String fname, String fname_val,
			String lname, String lname_val, String api, String api_val,
			String products, String products_val, String link,
			String link_val, String referredby, String referredby_val) throws IOException {
		this.poster = new HttpPost(Url);

		HttpEntity ent = null;
		InputStream is = null;
		BufferedInputStream bis = null;

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// The same pairs are also stored as client parameters here, in addition to the form body
		// built below.
		params.setParameter(fbid, fbid_val);
		params.setParameter(email, email_val);
		params.setParameter(fname, fname_val);
		params.setParameter(lname, lname_val);
		params.setParameter(api, api_val);
		params.setParameter(products, products_val);
		params.setParameter(link, link_val);
		params.setParameter(referredby, referredby_val);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		http_client.setParams(params);

		String ans = null;

		try {
			UrlEncodedFormEntity reqEnt = initPostFormEnt(fbid, fbid_val,
					email, email_val, fname, fname_val, lname, lname_val, api,
					api_val, products, products_val, link, link_val, referredby, referredby_val);
			this.poster.setEntity(reqEnt);
			HttpContext httpContext = new BasicHttpContext();
			mLastRespondingHostName = "";
			HttpResponse response = http_client.execute(poster, httpContext);
			mLastRespondingHostName = ((HttpHost) httpContext
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).getHostName().toLowerCase();
			ent = response.getEntity();
			// Check the http response status code before reading the entity
			if (response.getStatusLine().getStatusCode() == 200) {
				is = ent.getContent();
				// Unlike getAns, no gzip encoding is requested and none is decoded, so the body is
				// read as it arrives.
				bis = new BufferedInputStream(is, 8000);
				this.ans = convertStreamToString(bis);
				// Both streams are closed here and again in finally, where errors from the second
				// close are ignored.
				is.close();
				bis.close();
				ans = this.ans;
			} else{
				ans = "No RSS feed seems to be available in the URL which was entered, please try again.";
			}

		} catch (IOException e) {
			e.printStackTrace();
			ans = "No RSS feed seems to be available in the URL which was entered, please try again.";
			
		} catch (Exception e) {
			ErrorReporter.getInstance().putCustomData("serverComURL:", Url);
			ErrorReporter.getInstance().handleSilentException(e);
			
			ans = "No RSS feed seems to be available in the URL which was entered, please try again.";
			
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				bis.close();
			} catch (Exception e) {
			}
			try {
				ent.consumeContent();
			} catch (Exception e) {
			}
		}
		return ans;
	}

	/**
	 * Lines are joined without separators, so a body with the two lines "a" and "b" comes back as
	 * "ab"; the reader decodes with the platform default charset, not the UTF-8 set on the
	 * request.
	 */
	private static String convertStreamToString(InputStream is)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}
	
	/**
	 * Returns the host of the latest request made by either method, or an empty string if no
	 * request has completed.
	 */
	public String getLastRespondingHostName() {
		return mLastRespondingHostName;
	}

}
