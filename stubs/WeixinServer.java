/*
 * Test stand-in, not the real service: it plays the WeChat Pay merchant API (api.mch.weixin.qq.com)
 * and the WeChat Official Account API (api.weixin.qq.com) for one merchant, so that the library's
 * tests and example run on this machine. JDK only, state in memory, every answer computed from the
 * request. Run from the project's root, as root (it binds 127.0.0.1:443):
 *   java stubs/WeixinServer.java APPID APPSECRET MCHID APIKEY
 * Its certificate is stubs/server.p12 (password changeit); clients reach it through stubs/hosts.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeixinServer {

	static String appid, appsecret, mchid, apikey;
	static final Set<String> orders = new HashSet<>();
	static final List<Map<String, String>> refunds = new ArrayList<>(); // out_trade_no, out_refund_no, refund_id, refund_fee
	static final Map<String, Map<String, String>> transfers = new HashMap<>(); // partner_trade_no -> request
	static final Set<String> tokens = new HashSet<>();
	static final Set<String> usedCodes = new HashSet<>();

	public static void main(String[] args) throws Exception {
		appid = args[0];
		appsecret = args[1];
		mchid = args[2];
		apikey = args[3];
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		// Any client certificate is accepted; the pay paths that need one only check that there is one.
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				params.setWantClientAuth(true);
			}
		});
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.startsWith("/cgi-bin/") || path.startsWith("/sns/")) {
					reply(exchange, "application/json", officialAccount(exchange));
				} else {
					reply(exchange, "text/xml", toXml(pay(exchange)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, "text/plain", e.toString());
			}
		});
		server.start();
		System.out.println("WeixinServer listening on 127.0.0.1:443");
	}

	static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// ---- pay API: XML in and out ----

	static Map<String, String> pay(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> req = parseXml(exchange.getRequestBody().readAllBytes());
		boolean isTransfer = path.equals("/mmpaymkttransfers/promotion/transfers");
		String reqAppid = req.get(isTransfer ? "mch_appid" : "appid");
		String reqMchid = req.get(isTransfer ? "mchid" : "mch_id");
		if (!appid.equals(reqAppid) || !mchid.equals(reqMchid)) {
			return fail("appid and mch_id do not match the merchant");
		}
		if (!sign(req).equals(req.get("sign"))) {
			return fail("sign error: the signature does not match");
		}
		if ((path.startsWith("/secapi/") || path.startsWith("/mmpaymkttransfers/")) && !hasClientCertificate(exchange)) {
			return fail("certificate required: no client certificate was presented");
		}
		Map<String, String> res = success();
		switch (path) {
		case "/pay/unifiedorder":
			if ("JSAPI".equals(req.get("trade_type")) && empty(req.get("openid"))) {
				return error(res, "PARAM_ERROR", "trade_type JSAPI requires openid");
			}
			if (!orders.add(req.get("out_trade_no"))) {
				return error(res, "OUT_TRADE_NO_USED", "out_trade_no was ordered before");
			}
			res.put("result_code", "SUCCESS");
			res.put("trade_type", req.get("trade_type"));
			res.put("prepay_id", "wx" + newId());
			return res;
		// This refund accepts any out_trade_no and takes total_fee from the request. The real pay
		// API refunds only an order it holds, and checks the amount against that order.
		case "/secapi/pay/refund": {
			long refunded = 0;
			for (Map<String, String> r : refunds) {
				if (r.get("out_trade_no").equals(req.get("out_trade_no"))) {
					refunded += Long.parseLong(r.get("refund_fee"));
				}
			}
			if (Long.parseLong(req.get("refund_fee")) > Long.parseLong(req.get("total_fee")) - refunded) {
				return error(res, "NOTENOUGH", "refund_fee is more than what is left to refund");
			}
			// A repeated out_refund_no here records a second refund. The real API treats a
			// repeated out_refund_no as the same refund and refunds only once.
			Map<String, String> refund = new HashMap<>();
			for (String name : new String[] { "out_trade_no", "out_refund_no", "refund_fee" }) {
				refund.put(name, req.get(name));
			}
			refund.put("refund_id", newId());
			refunds.add(refund);
			res.put("result_code", "SUCCESS");
			res.putAll(refund);
			res.put("total_fee", req.get("total_fee"));
			return res;
		}
		case "/pay/refundquery": {
			// One key picks the refunds, the first given of refund_id, out_refund_no, transaction_id and
			// out_trade_no. No order here has a transaction_id, so that key finds none.
			String key = "out_trade_no";
			for (String k : new String[] { "transaction_id", "out_refund_no", "refund_id" }) {
				key = empty(req.get(k)) ? key : k;
			}
			List<Map<String, String>> found = new ArrayList<>();
			for (Map<String, String> r : refunds) {
				if (req.get(key) != null && req.get(key).equals(r.get(key))) {
					found.add(r);
				}
			}
			if (found.isEmpty()) {
				return error(res, "REFUNDNOTEXIST", "no refund for this " + key);
			}
			res.put("result_code", "SUCCESS");
			res.put("out_trade_no", found.get(0).get("out_trade_no"));
			res.put("refund_count", String.valueOf(found.size()));
			for (int i = 0; i < found.size(); i++) {
				res.put("out_refund_no_" + i, found.get(i).get("out_refund_no"));
				res.put("refund_id_" + i, found.get(i).get("refund_id"));
				res.put("refund_fee_" + i, found.get(i).get("refund_fee"));
				res.put("refund_status_" + i, "SUCCESS");
			}
			return res;
		}
		case "/mmpaymkttransfers/promotion/transfers":
			if (transfers.putIfAbsent(req.get("partner_trade_no"), req) != null) {
				return error(res, "PARAM_ERROR", "partner_trade_no was used by an earlier transfer");
			}
			res.put("result_code", "SUCCESS");
			res.put("partner_trade_no", req.get("partner_trade_no"));
			res.put("payment_no", newId());
			res.put("payment_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			return res;
		case "/mmpaymkttransfers/gettransferinfo": {
			Map<String, String> transfer = transfers.get(req.get("partner_trade_no"));
			if (transfer == null) {
				return error(res, "NOT_FOUND", "no transfer with this partner_trade_no");
			}
			res.put("result_code", "SUCCESS");
			res.put("partner_trade_no", req.get("partner_trade_no"));
			res.put("status", "SUCCESS");
			res.put("openid", transfer.get("openid"));
			res.put("payment_amount", transfer.get("amount"));
			res.put("desc", transfer.get("desc"));
			return res;
		}
		default:
			return fail("unknown path " + path);
		}
	}

	static boolean hasClientCertificate(HttpExchange exchange) {
		try {
			return ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	static Map<String, String> fail(String why) {
		Map<String, String> res = new LinkedHashMap<>();
		res.put("return_code", "FAIL");
		res.put("return_msg", why);
		return res;
	}

	/**
	 * Responses from this server carry no sign field. The real pay API signs the results it
	 * returns.
	 */
	static Map<String, String> success() {
		Map<String, String> res = new LinkedHashMap<>();
		res.put("return_code", "SUCCESS");
		res.put("return_msg", "OK");
		res.put("nonce_str", newId());
		return res;
	}

	static Map<String, String> error(Map<String, String> res, String code, String des) {
		res.put("result_code", "FAIL");
		res.put("err_code", code);
		res.put("err_code_des", des);
		return res;
	}

	static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The pay API's MD5: non-empty fields but sign, in name order, then key=APIKEY; upper-case hex. */
	static String sign(Map<String, String> fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> f : new TreeMap<>(fields).entrySet()) {
			if (!f.getKey().equals("sign") && !empty(f.getValue())) {
				sb.append(f.getKey()).append('=').append(f.getValue()).append('&');
			}
		}
		sb.append("key=").append(apikey);
		return md5Hex(sb.toString());
	}

	static String md5Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static Map<String, String> parseXml(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement()
				.getChildNodes();
		Map<String, String> fields = new HashMap<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				fields.put(((Element) nodes.item(i)).getTagName(), nodes.item(i).getTextContent());
			}
		}
		return fields;
	}

	static String toXml(Map<String, String> fields) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> f : fields.entrySet()) {
			xml.append('<').append(f.getKey()).append("><![CDATA[").append(f.getValue()).append("]]></")
					.append(f.getKey()).append('>');
		}
		return xml.append("</xml>").toString();
	}

	// ---- Official Account API: query in, JSON out ----

	static String officialAccount(HttpExchange exchange) throws Exception {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		switch (path) {
		case "/cgi-bin/token": {
			if (!appid.equals(q.get("appid")) || !appsecret.equals(q.get("secret"))) {
				return errorJson(40125, "invalid appid or appsecret");
			}
			String token = newId();
			tokens.add(token);
			return "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
		}
		case "/cgi-bin/ticket/getticket":
			if (!tokens.contains(q.get("access_token"))) {
				return errorJson(40001, "invalid credential, access_token is invalid or not latest");
			}
			return "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + newId() + "\",\"expires_in\":7200}";
		case "/sns/oauth2/access_token": {
			if (!appid.equals(q.get("appid")) || !appsecret.equals(q.get("secret"))) {
				return errorJson(40125, "invalid appid or appsecret");
			}
			String code = q.get("code");
			if (empty(code) || !usedCodes.add(code)) {
				return errorJson(40163, "invalid code: empty or used before");
			}
			// Here the openid is derived from the code, so two codes give two openids. The real
			// openid is fixed for each user within an app, whatever the code.
			String openid = "o" + md5Hex(appid + code).toLowerCase();
			return "{\"access_token\":\"" + newId() + "\",\"expires_in\":7200,\"refresh_token\":\"" + newId()
					+ "\",\"openid\":\"" + openid.substring(0, 28) + "\",\"scope\":\"snsapi_base\"}";
		}
		default:
			return errorJson(40066, "invalid url " + path);
		}
	}

	static String errorJson(int errcode, String errmsg) {
		return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
	}
}
