/*
 * Sends GET requests to the KPOD server and returns the status code and body in an HttpResult.
 * get() builds the URL through getApiUrl, which joins a per-api path to the base from getKpodIp.
 * It then adds device and preference headers and runs the request on a fresh client from
 * getHttpClient, whose http and https schemes both default to getKpodPort. The host and port
 * overrides are static fields shared process-wide, and each request reads them again. Exceptions
 * thrown while the request runs are logged and not rethrown, so callers check the returned status
 * code instead.
 */
package com.wellevik.lib.nsrm.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.nsrm.NsrmApi;
import com.wellevik.lib.nsrm.NsrmService;
import com.wellevik.lib.service.NsrmServiceState;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class KPODHttpClient {

	public static boolean ERROR_CODE = false;
	/**
	 * Runtime overrides for the base URL and the port. A null or empty URL, or any negative port,
	 * means no override, and -1 is the value restored on removal.
	 */
	public static String sForceKpodIp = null;
	public static int sForceKpodPort = -1; 

	/**
	 * The base includes the scheme, and each API path below is appended straight to it.
	 */
	public static String KPOD_SERVER_URL = "https://kpod-server.example";
	private static final int KPOD_HTTPS_SERVER_PORT = 8914;

	private static final String KPOD_REGISTER = "/kpod-down/req/register";
	/**
	 * This path ends in '?', so getApiUrl appends the query parameters directly after it.
	 */
	private static final String KPOD_ACK = "/kpod-down/req/ack?";
	private static final String KPOD_SETSERVICE = "/kpod-down/req/setservice";
	/**
	 * Used both as the connect timeout and as the socket read timeout, in milliseconds.
	 */
	private static final int HTTPS_SOCKET_TIMEOUT = 30 * 1000;

	public static final HttpResult get(Context context, String api) {
		HttpResult result = new HttpResult();
		HttpClient client = getHttpClient(context);
		String url = getApiUrl(context, api);
		HttpGet get = new HttpGet(url);

		settingHeader(context, get);

		get.addHeader("Accept", "application/json");
		get.addHeader("Accept-Language", "ko");
		get.addHeader("Content-Type", "application/json; charset=UTF-8");

        // At log level 2, the full request URL and every request and response header are written
        // to the message log.
        if (Logger.mLogLevel == 2) {
            DbMsgLog.getInstance().putMsgLogForUser(context, url);
        }

        debugHeaders(context, get.getAllHeaders());

		HttpResponse response;
		try {
			response = client.execute(get);

            if (Logger.mLogLevel == 2) {
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, "HttpResponse Parsing....");
            }

			// The status and body are stored before the range check, so a failing response still
			// reaches the caller with both set.
			result.setStatusCode(response.getStatusLine().getStatusCode());

            debugHeaders(context, response.getAllHeaders());

			HttpEntity resEntity = response.getEntity();
			String resResponseString = EntityUtils.toString(resEntity);
			result.setBody(resResponseString);

			// Releases the entity's stream once its content has been read into the string.
			resEntity.consumeContent();
			
			// Only 200 through 204 count as success. For example, a 206 or a 302 throws
			// HttpStatusException, which the catch below only logs, leaving the status and body in
			// the result.
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 204) {
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, "GET Fail! " + response.getStatusLine().getStatusCode());
				throw new HttpStatusException(response.getStatusLine().getStatusCode());
			} else {
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, "GET Success! (" + response.getStatusLine().getStatusCode() + ")");
			}

		} catch (UnknownHostException e) {
			Logger.e(context.getClass(), e);
		} catch (HttpHostConnectException e) {
			Logger.e(context.getClass(), e.toString());
		} catch (SocketTimeoutException e) {
			// A read timeout maps to 408, and a connect timeout also sets the body to "timeout" so
			// the two cases can be told apart.
			result.setStatusCode(HttpStatus.SC_REQUEST_TIMEOUT);
			Logger.e(context.getClass(), e.toString());
		} catch (ConnectTimeoutException e) {
			result.setBody("timeout");
			result.setStatusCode(HttpStatus.SC_REQUEST_TIMEOUT);
			Logger.e(context.getClass(), e.toString());
		} catch (HttpStatusException e) {
			Logger.e(context.getClass(), "Received Fail Response. (statusCode : " + e.getStatusCode() + ")");
		} catch (Exception e) {
			Logger.e(context.getClass(), e);
		} finally {
			// Runs on every path, releasing the connection whether the request succeeded, failed
			// or threw.
			get.abort();
		}

		return result;
	}

	/**
	 * Builds a new client with its own thread-safe connection manager on each call. If setup
	 * throws, a client with library defaults is returned, without these timeouts or port mappings.
	 */
	private final static HttpClient getHttpClient(Context context) {
		try {
			SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpConnectionParams.setConnectionTimeout(params, HTTPS_SOCKET_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTPS_SOCKET_TIMEOUT);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), getKpodPort()));
			registry.register(new Scheme("https", factory, getKpodPort()));
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			Logger.e(context.getClass(), e);
			return new DefaultHttpClient();
		}
	}

	/**
	 * Header values come from NsrmService.PHONENUMBER, the stored push token, build info and the
	 * nsrm_prefs file. Missing version keys are sent as empty strings.
	 */
	private static void settingHeader(Context context, HttpGet get) {
		String msisdn = NsrmService.PHONENUMBER;
		get.addHeader("x-verCode", "1");
		get.addHeader("x-msisdn", msisdn);
		get.addHeader("x-pushTkn", Prefs.getKpnsKpodToken(context));
		get.addHeader("x-kpodVer", "1");
		get.addHeader("x-osVer", "" + Build.VERSION.RELEASE);
		get.addHeader("x-model", Build.MODEL);
		get.addHeader("x-verNsrm", context.getSharedPreferences("nsrm_prefs", 0).getString("nsrm_ver", ""));
		get.addHeader("x-actPol", context.getSharedPreferences("nsrm_prefs", 0).getString("policyVersion", ""));
	}

	// Returns null for an unknown api name.
	public static String getApiUrl(Context context, String api) {
		// The base from getKpodIp is joined with a fixed path, or with the stored
		// policyDownloadUrl for kpod-down. For example, ack with policyResult 0, policySessionKey
		// abc and NSRM on gives base + /kpod-down/req/ack?result=0&sid=abc&nsrm=on.
		String url = null;

		if (api.equals("register")) {
			url = getKpodIp() + KPOD_REGISTER;
		} else if (api.equals("kpod-down")) {
			url = getKpodIp() + context.getSharedPreferences("nsrm_prefs", 0).getString("policyDownloadUrl", "");
		} else if (api.equals("ack")) {
			String sessionKey = context.getSharedPreferences("nsrm_prefs", 0).getString("policySessionKey", "");
			// policyResult falls back to 1 when it was never stored.
			int result = context.getSharedPreferences("nsrm_prefs", 0).getInt("policyResult", 1);
			url = getKpodIp() + KPOD_ACK + "result=" + result + "&sid=" + sessionKey + "&nsrm=" + (NsrmApi.getNsrmEnabled(context) ? "on" :"off");
		} else if (api.equals("setservice")) {
			url = getKpodIp() + KPOD_SETSERVICE + "?kt=on&nsrm=" + (NsrmServiceState.isEnabled(context) ? "on" : "off");
		}
		return url;
	}

	public static String getKpodIp() {
		String result = getForceKpodIp();

		// A null or empty override falls back to the default URL.
		if (TextUtils.isEmpty(result)) {
			result = KPOD_SERVER_URL;
			Logger.d(Utils.class, "KPOD IP=" + result);
		} else {
			Logger.e(Utils.class, "be careful!!! FORCE KPOD IP=" + result);
		}

		return result;
	}

	public static int getKpodPort() {
		int result = getForceKpodPort();

		// Any negative value falls back to the default port, while 0 and above are used as given.
		if (result < 0) {
			result = KPOD_HTTPS_SERVER_PORT;
			Logger.d(Utils.class, "KPOD PORT=" + result);
		} else {
			Logger.e(Utils.class, "be careful!!! FORCE KPOD PORT=" + result);
		}

		return result;
	}

	public static void setForceKpodIp(String kpodIp) {
		sForceKpodIp = kpodIp;
	}

	public static void setForceKpodPort(int kpodPort) {
		sForceKpodPort = kpodPort;
	}

	public static String getForceKpodIp() {
		return sForceKpodIp;
	}

	public static void removeForceKpodIp() {
		sForceKpodIp = null;
	}

	public static int getForceKpodPort() {
		return sForceKpodPort;
	}

	public static void removeForceKpodPort() {
		sForceKpodPort = -1;
	}

	public static void setIlsanSetting() {
		Utils.setForceLbIp("203.0.113.77");
		Constant.KPNS_KPOD_APP_ID = "KPOD_APP_ID_PLACEHOLDER";
	}

	/**
	 * Clears the KPOD host and port overrides and the forced Lb IP held by Utils in one call.
	 */
	public static void removeForceKpodIlsan() {
		removeForceKpodIp();
		removeForceKpodPort();
		Utils.removeForceLbIp();
		Constant.KPNS_KPOD_APP_ID = "KPOD_APP_ID_PLACEHOLDER";
	}

	private static void debugHeaders(Context context, Header[] headers) {
        // Writes each header as "name: value". A null array is skipped.
        if (headers != null && Logger.mLogLevel == 2) {
            for (int i = 0; i < headers.length; i++) {
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, headers[i].getName() + ": " + headers[i].getValue());
            }
        }
	}
}
