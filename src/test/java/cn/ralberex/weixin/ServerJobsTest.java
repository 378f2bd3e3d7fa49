/*
 * Drives the library's official-account, order, refund and transfer calls against the local WeChat
 * server in stubs/, which is started once before all tests and stopped after them. The server
 * keeps orders, refunds, transfers, tokens and used codes in memory for its whole run. Tests
 * therefore share that state, and each keys its orders, refunds and codes with a fresh random id
 * so that tests stay independent. Results are checked by code, 0 for success and 1000 for failure.
 * Signatures are recomputed here, so they are checked against a separate computation rather than
 * the library's own.
 */
package cn.ralberex.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.pay.WeixinEnterprisePayment;
import cn.ralberex.weixin.pay.WeixinPublicPlatform;
import cn.ralberex.weixin.pay.WeixinRefund;
import cn.ralberex.weixin.pay.WeixinUnifiedorder;
import cn.ralberex.weixin.util.Result;

/** The server jobs against the stand-in in stubs/, which this test starts with the README's command. */
class ServerJobsTest {

	/**
	 * These must equal the arguments passed to the server: it rejects any other appid, mch_id or
	 * appsecret, and it verifies every pay signature with APIKEY.
	 */
	static final String APPID = "wx0a1b2c3d4e5f6a7b";
	static final String APPSECRET = "stubappsecret";
	static final String MCHID = "1234567890";
	static final String APIKEY = "stubapikey0123456789abcdefghijkl";
	/**
	 * The total fee for refund tests; 100.00 yuan is 10000 fen, so a 50.00 refund shows up as
	 * 5000.
	 */
	static final BigDecimal HUNDRED = new BigDecimal("100.00");

	static Process server;

	@BeforeAll
	static void startServer() throws Exception {
		// Runs the server in the current JDK's single-file source mode. Its output goes to
		// target/, which must already exist, or start throws.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WeixinServer.java", APPID,
				APPSECRET, MCHID, APIKEY).redirectErrorStream(true).redirectOutput(new File("target/weixin-server.log")).start();
		// Polls up to 300 times at 100 ms intervals, about 30 seconds in all; the first connection
		// that succeeds means the server is listening.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (IOException e) {
				// Stops waiting as soon as the process has died, for example because it could not
				// bind port 443.
				assertTrue(server.isAlive(), "the stand-in exited");
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in did not start");
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/**
	 * Taking the secret as a parameter lets the error test pass a wrong one while the appid,
	 * merchant number and key stay valid.
	 */
	static WeixinPublicPlatform platform(String appsecret) {
		return new WeixinPublicPlatform(new WeixinConfig(APPID, appsecret, MCHID, APIKEY));
	}

	static WeixinConfig certConfig() throws IOException {
		return new WeixinConfig(APPID, APPSECRET, MCHID, APIKEY, new FileInputStream(new File("stubs/merchant.p12")));
	}

	static String id() {
		// The server refuses a reused out_trade_no, code or partner_trade_no, so every such value
		// comes from here.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The pay API's signature, computed here rather than by the library. */
	static String md5Sign(Map<String, Object> fields) throws Exception {
		// Fields are sorted by name through the TreeMap. Unlike the server's sign, empty values
		// are not skipped, so the check assumes the returned maps hold none.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> f : new TreeMap<>(fields).entrySet()) {
			// sign and paySign are the values being checked, and status is the library's own
			// success flag, so none of the three is signed.
			if (!f.getKey().matches("sign|paySign|status")) {
				sb.append(f.getKey()).append('=').append(f.getValue()).append('&');
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest((sb + "key=" + APIKEY).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	@Test
	void accessToken() {
		Result token = platform(APPSECRET).getAccess_token();
		assertEquals(0, token.getCode());
		// The server's token is a UUID with its hyphens removed, which is 32 characters.
		assertEquals(32, token.getMsg().length());
	}

	@Test
	void jsapiTicket() {
		WeixinPublicPlatform platform = platform(APPSECRET);
		// The server issues a ticket only for a token it handed out earlier, so a fresh token is
		// fetched first.
		Result ticket = platform.getJsapiTicket(platform.getAccess_token().getMsg());
		assertEquals(0, ticket.getCode());
		assertFalse(ticket.getMsg().isEmpty());
		assertEquals(APPID, ticket.getData());
	}

	@Test
	void openIdFromCode() {
		// The server accepts each code once, so a new code is made for each call.
		Result user = platform(APPSECRET).getOpenId("code-" + id());
		assertEquals(0, user.getCode());
		// The server builds the openid as "o" followed by hex digits.
		assertTrue(user.getMsg().startsWith("o"));
		assertFalse(user.getData().isEmpty());
	}

	@Test
	void appPayment() throws Exception {
		Map<String, Object> app = new WeixinUnifiedorder(new WeixinConfig(APPID, APPSECRET, MCHID, APIKEY))
				.sendAPPUnifiedorder(id(), "会员充值", new BigDecimal("9.99"), "https://example.com/notify", "vip", "127.0.0.1");
		assertEquals(true, app.get("status"));
		assertEquals(APPID, app.get("appid"));
		assertEquals(MCHID, app.get("partnerid"));
		assertEquals("Sign=WXPay", app.get("package"));
		assertTrue(app.get("prepayid").toString().startsWith("wx"));
		// Recomputing the signature over the returned fields checks that the library signed
		// exactly what the app receives, with APIKEY.
		assertEquals(md5Sign(app), app.get("sign"));
	}

	@Test
	void jsapiPayment() throws Exception {
		Map<String, Object> jsapi = platform(APPSECRET).sendJSAPIUnifiedorder(id(), "会员充值", new BigDecimal("9.99"),
				"https://example.com/notify", null, "127.0.0.1", "openid-1");
		assertEquals(true, jsapi.get("status"));
		assertEquals(APPID, jsapi.get("appId"));
		// The package value is "prepay_id=" followed by the server's prepay id, which starts with
		// "wx".
		assertTrue(jsapi.get("package").toString().startsWith("prepay_id=wx"));
		assertEquals("MD5", jsapi.get("signType"));
		assertEquals(md5Sign(jsapi), jsapi.get("paySign"));
	}

	@Test
	void refund() throws Exception {
		// 50.00 of 100.00 yuan; the server echoes the refund in fen, which is 5000.
		Result refund = new WeixinRefund(certConfig()).refund(id(), id(), HUNDRED, new BigDecimal("50.00"), MCHID);
		assertEquals(0, refund.getCode());
		assertTrue(refund.getData().contains("<refund_fee><![CDATA[5000]]></refund_fee>"));
	}

	@Test
	void refundQuery() throws Exception {
		WeixinRefund refund = new WeixinRefund(certConfig());
		String outTradeNo = id();
		String outRefundNo = id();
		assertEquals(0, refund.refund(outTradeNo, outRefundNo, HUNDRED, new BigDecimal("30"), MCHID).getCode());
		// Queried by out_trade_no alone, so the query returns every refund on that order, with
		// indexed fields starting at _0.
		Result query = refund.refundquery(null, outTradeNo, null, null);
		assertEquals(0, query.getCode());
		assertTrue(query.getData().contains("<out_refund_no_0><![CDATA[" + outRefundNo + "]]>"));
		assertTrue(query.getData().contains("<refund_fee_0><![CDATA[3000]]>"));
		// A second refund of 20 on the same order leaves 50 of 100 refunded, which stays within
		// the total.
		Result second = refund.refund(outTradeNo, id(), HUNDRED, new BigDecimal("20"), MCHID);
		// The greedy pattern keeps only the word characters after <refund_id><![CDATA[. This works
		// because the server's XML has no line breaks, which "." would not match.
		String refundId = second.getData().replaceAll(".*<refund_id><!\\[CDATA\\[(\\w+)].*", "$1");
		// Keyed by out_refund_no or refund_id alone, a query finds just that refund.
		Result byRefundNo = refund.refundquery(null, null, outRefundNo, null);
		assertEquals(0, byRefundNo.getCode(), byRefundNo.getMsg());
		assertTrue(byRefundNo.getData().contains("<refund_count><![CDATA[1]]>"));
		assertTrue(byRefundNo.getData().contains("<refund_fee_0><![CDATA[3000]]>"));
		Result byRefundId = refund.refundquery(null, null, null, refundId);
		assertTrue(byRefundId.getData().contains("<refund_count><![CDATA[1]]>"));
		assertTrue(byRefundId.getData().contains("<refund_fee_0><![CDATA[2000]]>"));
	}

	@Test
	void transfer() throws Exception {
		// 12.345 yuan is sent as an amount in fen. The transfer query below shows 1234, so the
		// last decimal is dropped.
		Result transfer = new WeixinEnterprisePayment(certConfig()).transfers("openid-1", new BigDecimal("12.345"), "提现", "127.0.0.1");
		assertEquals(0, transfer.getCode());
		assertTrue(transfer.getMsg().startsWith("TRANSFERS_"));
		assertTrue(transfer.getData().contains("<payment_no>"));
		// Transfers to several users at once each get their own partner_trade_no.
		WeixinEnterprisePayment payment = new WeixinEnterprisePayment(certConfig());
		// The barrier releases all eight calls at once, so the library generates partner_trade_no
		// values concurrently. It resets after each trip, so the same barrier serves every round.
		CyclicBarrier together = new CyclicBarrier(8);
		List<Callable<Result>> calls = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			String openid = "openid-" + i;
			calls.add(() -> {
				together.await();
				return payment.transfers(openid, BigDecimal.ONE, "提现", "127.0.0.1");
			});
		}
		Set<String> tradeNos = new HashSet<>();
		// Eight threads are needed: with fewer, the waiting calls could never fill the barrier and
		// invokeAll would hang.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// Three rounds make 24 transfers. A false result from add means a partner_trade_no was
		// repeated.
		for (int round = 0; round < 3; round++) {
			for (Future<Result> each : pool.invokeAll(calls)) {
				assertEquals(0, each.get().getCode(), each.get().getMsg());
				assertTrue(tradeNos.add(each.get().getMsg()));
			}
		}
		pool.shutdown();
	}

	@Test
	void transferQuery() throws Exception {
		WeixinEnterprisePayment payment = new WeixinEnterprisePayment(certConfig());
		// A transfer with a null client IP still goes through; its msg carries the
		// partner_trade_no used for the lookup.
		Result transfer = payment.transfers("openid-2", new BigDecimal("12.345"), "佣金提现", null);
		Result info = payment.gettransferinfo(transfer.getMsg());
		assertEquals(0, info.getCode());
		assertEquals("SUCCESS", info.getMsg());
		assertTrue(info.getData().contains("<desc><![CDATA[佣金提现]]>"));
		assertTrue(info.getData().contains("<payment_amount><![CDATA[1234]]>"));
	}

	@Test
	void officialAccountErrors() {
		// With a wrong secret, the server answers errcode 40125 with a message naming appsecret,
		// and the library reports code 1000.
		Result token = platform("wrong").getAccess_token();
		assertEquals(1000, token.getCode());
		assertTrue(token.getMsg().contains("appsecret"));
		assertEquals(1000, platform(APPSECRET).getJsapiTicket("unknown").getCode());
		String code = "code-" + id();
		assertEquals(0, platform(APPSECRET).getOpenId(code).getCode());
		// The server marks a code as used on its first exchange, so the second call with the same
		// code fails.
		Result used = platform(APPSECRET).getOpenId(code);
		assertEquals(1000, used.getCode());
		assertTrue(used.getMsg().contains("used"));
	}

	@Test
	void orderErrors() throws Exception {
		// With a wrong API key, the signature does not match, so the server answers return_code
		// FAIL with a sign error. The library passes that XML back under obj.
		Map<String, Object> wrongKey = new WeixinUnifiedorder(new WeixinConfig(APPID, APPSECRET, MCHID, "wrong"))
				.sendAPPUnifiedorder(id(), "body", BigDecimal.ONE, "https://example.com/notify", null, "127.0.0.1");
		assertEquals(false, wrongKey.get("status"));
		assertTrue(wrongKey.get("message").toString().contains("sign"));
		assertTrue(wrongKey.get("obj").toString().contains("<return_code><![CDATA[FAIL]]>"));
		// An empty openid on a JSAPI order makes the server return PARAM_ERROR.
		Map<String, Object> noOpenid = platform(APPSECRET).sendJSAPIUnifiedorder(id(), "body", BigDecimal.ONE,
				"https://example.com/notify", null, "127.0.0.1", "");
		assertEquals(false, noOpenid.get("status"));
		assertTrue(noOpenid.get("message").toString().contains("openid"));
	}

	@Test
	void refundAndTransferErrors() throws Exception {
		WeixinRefund refund = new WeixinRefund(certConfig());
		String outTradeNo = id();
		// 60 is refunded out of 100, leaving 40. The second request for 60 exceeds that, so the
		// server returns NOTENOUGH.
		assertEquals(0, refund.refund(outTradeNo, id(), HUNDRED, new BigDecimal("60"), MCHID).getCode());
		Result over = refund.refund(outTradeNo, id(), HUNDRED, new BigDecimal("60"), MCHID);
		assertEquals(1000, over.getCode());
		assertTrue(over.getData().contains("NOTENOUGH"));
		// A fresh out_trade_no has no refunds, so the query finds none.
		Result none = refund.refundquery(null, id(), null, null);
		assertEquals(1000, none.getCode());
		assertTrue(none.getData().contains("REFUNDNOTEXIST"));
		// No transfer exists with this partner_trade_no, so the server answers NOT_FOUND and the
		// library reports 1000.
		assertEquals(1000, new WeixinEnterprisePayment(certConfig()).gettransferinfo("TRANSFERS_unknown").getCode());
	}
}
