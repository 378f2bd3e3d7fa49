/*
 * Runs library code that needs no network: a refund entry point's printed output, template message
 * JSON and two payment helpers.
 */
package cn.ralberex.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.msg.TemplateMsg;
import cn.ralberex.weixin.msg.TemplateMsgValue;
import cn.ralberex.weixin.pay.WeixinPay;
import cn.ralberex.weixin.pay.WeixinRefund;

/** The jobs that need no server. */
class OfflineJobsTest {

	@Test
	void refundMainPrintsFieldNamesInSigningOrder() {
		// System.out is swapped for an in-memory stream and restored in finally, so later output
		// still reaches the console even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			WeixinRefund.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Whitespace runs collapse to single spaces, so the check ignores how main separates the
		// names; the expected names are in alphabetical order.
		assertEquals("appid mch_id nonce_str op_user_id out_refund_no out_trade_no refund_fee refund_fee_type sign total_fee",
				bytes.toString().trim().replaceAll("\\s+", " "));
	}

	@Test
	void templateMsgSerializesWithoutNullSlots() {
		TemplateMsg msg = new TemplateMsg(new TemplateMsgValue("您好"), new TemplateMsgValue("A1"), null,
				new TemplateMsgValue("9.99"), null, null, new TemplateMsgValue("谢谢"));
		assertEquals("{\"first\":{\"value\":\"您好\"},\"keyword1\":{\"value\":\"A1\"},\"keyword3\":{\"value\":\"9.99\"},"
				+ "\"remark\":{\"value\":\"谢谢\"}}", JSON.toJSONString(msg));
	}

	@Test
	void paymentHelpersGiveFenAndUnixSeconds() {
		WeixinPay pay = new WeixinPay(new WeixinConfig("appid", "appsecret"));
		// 9.999 yuan gives 999 fen: the third decimal is dropped, not rounded up to 1000.
		assertEquals(BigInteger.valueOf(999), pay.convertBigIntegerByBigDecimal(new BigDecimal("9.999")));
		long now = System.currentTimeMillis() / 1000L;
		// One second of slack either way, because the clock can tick over between the two
		// readings.
		assertTrue(Math.abs(Long.parseLong(pay.getTimestamp()) - now) <= 1);
	}
}
