/*
 * Sends GET and POST requests through one Apache HttpClient and reads each response body as UTF-8
 * text. The client starts as the library default. buildCloseableHttpClient replaces it with one
 * whose TLS context presents the merchant's PKCS12 key, so only requests made after that call
 * carry the certificate. Key-loading and I/O failures are rethrown as IllegalStateException, so
 * callers handle no checked exceptions.
 */
package cn.ralberex.weixin.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * HTTPS 请求；buildCloseableHttpClient 之后请求带商户 API 证书
 */
public class HttpsClient {

	private CloseableHttpClient httpClient = HttpClients.createDefault();

	/**
	 * 加载商户 PKCS12 证书，密码为商户号
	 */
	public void buildCloseableHttpClient(InputStream inputStream, String mchid) {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The merchant number is the password for both the store and its private key; if it is
			// wrong, load throws and the failure surfaces as IllegalStateException.
			keyStore.load(inputStream, mchid.toCharArray());
			SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, mchid.toCharArray()).build();
			httpClient = HttpClients.custom().setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext)).build();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String httpsGet(String url) {
		return execute(new HttpGet(url));
	}

	/**
	 * xml 的每个字符按 ISO-8859-1 作为一个字节发送
	 */
	public String httpsPost(String url, String xml) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(xml, "ISO-8859-1"));
		return execute(post);
	}

	private String execute(HttpUriRequest request) {
		// try-with-resources closes the response once the body is read, which releases the
		// connection back to the client.
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String UUID() {
		// Gives 32 lower-case hex characters: a random UUID with its four hyphens removed.
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
