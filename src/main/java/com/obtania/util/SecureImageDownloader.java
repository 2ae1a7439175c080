/*
 * Supplies image streams to Universal Image Loader by overriding its network fetch. The URI is
 * parsed first; HTTPS URIs get a connection whose socket factory comes from an SSLContext built on
 * the platform's default trust store, and other schemes get a plain HttpURLConnection. Both paths
 * apply the downloader's connect and read timeouts and wrap the response in a buffered, flushed
 * stream. Each successful getSslContext call also installs its factory as the process-wide
 * HttpsURLConnection default.
 */
package com.obtania.util;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("deprecation")
public class SecureImageDownloader extends BaseImageDownloader {
	
	public static final String TAG = SecureImageDownloader.class.getName();
	
	public static class TrustEverythingTrustManager implements X509TrustManager {
	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) {
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) {
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	        return new X509Certificate[0];
	    }
	}
	
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
	public SecureImageDownloader(Context context) {
		super(context);
	}
	
	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		URL url = null;
		
		try {
			url = new URL(imageUri);
		} catch(MalformedURLException e) {
			// MalformedURLException is an IOException, so after logging it the bad URI is reported
			// through the method's declared exception.
			Log.e(TAG, e.getMessage(), e);
			throw e;
		}
		
		Scheme scheme = ImageDownloader.Scheme.ofUri(imageUri);
		HttpURLConnection conn = null;
		
		if(scheme == ImageDownloader.Scheme.HTTPS) {
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			SSLContext ctx = getSslContext();
			// A null context means setup failed; the connection then keeps its current default
			// socket factory.
			if(ctx != null) {
				connection.setSSLSocketFactory(ctx.getSocketFactory());
			}
			
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// Timeouts are set before connect on this path so they cover the TLS handshake; the
			// plain path gets them only below, before getInputStream opens the connection.
			connection.connect();
			
			conn = connection;
			
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		
		return new FlushedInputStream(new BufferedInputStream(conn.getInputStream()));
    }
	
	public SSLContext getSslContext() {
        try {
            String defaultTMA = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultTMA);
            // Use the platform's default trusted CAs
            tmf.init((KeyStore) null);

            TrustManager[] trustManagers = tmf.getTrustManagers();

            // Create an SSLContext that uses these TrustManagers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // This replaces the default factory for every HttpsURLConnection in the process, not
            // just the one being opened.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            return sslContext;
        } catch (Exception e) {
            return null;
        }
    }

}
