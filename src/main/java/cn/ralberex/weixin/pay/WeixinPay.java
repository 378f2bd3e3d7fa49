/*
 * Base for the payment clients: it holds the shared config that subclasses read and inherits
 * HttpsClient's calls.
 */
package cn.ralberex.weixin.pay;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.util.HttpsClient;

import java.math.BigDecimal;
import java.math.BigInteger;

public class WeixinPay extends HttpsClient {

	WeixinConfig config;

	public WeixinPay(WeixinConfig config) {
		this.config = config;
	}

	public String getTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	/**
	 * Scales by 100 and truncates toward zero: 12.345 gives 1234, -0.015 gives -1.
	 */
	public BigInteger convertBigIntegerByBigDecimal(BigDecimal price) {
		return price.multiply(new BigDecimal(100)).toBigInteger();
	}

}
