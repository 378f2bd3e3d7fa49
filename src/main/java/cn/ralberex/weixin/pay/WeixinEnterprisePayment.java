/*
 * Sends merchant-to-user transfers and queries their status over the merchant HTTPS client. Each
 * call builds a key-sorted TreeMap of request fields, signs it with the API key via Util.sign,
 * writes the entries as CDATA elements inside <xml>, posts the result and reads the XML reply with
 * dom4j. Replies are checked in two stages, return_code then result_code, and any non-SUCCESS
 * value ends the call with code 1000 and the service's message. gettransferinfo adds a third check
 * on the transfer status.
 */
package cn.ralberex.weixin.pay;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.util.Result;
import cn.ralberex.weixin.util.Util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.client.utils.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WeixinEnterprisePayment extends WeixinPay {

	/**
	 * Passes the config's inputStream and mchid, so the config must come from the five-argument
	 * constructor for both to be set.
	 */
	public WeixinEnterprisePayment(WeixinConfig config) {
		super(config);
		buildCloseableHttpClient(config.inputStream, config.mchid);
	}

	public static String transfers = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";

	public static String gettransferinfo = "https://api.mch.weixin.qq.com/mmpaymkttransfers/gettransferinfo";

	/**
	 * On success it returns code 0 with the generated partner_trade_no and the raw reply;
	 * gettransferinfo needs that number to look the transfer up.
	 */
	public Result transfers(String openid, BigDecimal money, String desc, String ip)
			throws DocumentException, UnsupportedEncodingException {

		// This millisecond timestamp is nonce_str and, with five random hex digits after it, the
		// suffix of partner_trade_no, so two calls in the same millisecond get different trade numbers.
		String nonce = DateUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
		String partner_trade_no = "TRANSFERS_" + nonce + UUID().substring(0, 5);
		// The comparator is plain compareTo, so keys are in case-sensitive code-unit order, and
		// the XML and the signed map list them alphabetically.
		Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// Scaled by 100 and truncated toward zero: 12.345 gives 1234.5, sent as 1234.
		map_.put("amount", String.valueOf(money.multiply(new BigDecimal(100)).toBigInteger()));
		map_.put("check_name", "NO_CHECK");
		map_.put("desc", desc);
		map_.put("mch_appid", this.config.appid);
		map_.put("mchid", this.config.mchid);
		map_.put("nonce_str", nonce);
		map_.put("openid", openid);
		map_.put("partner_trade_no", partner_trade_no);
		// A null or empty ip falls back to a fixed default address.
		map_.put("spbill_create_ip", (ip == null || ip.equals("")) ? "192.168.0.1" : ip);
		// Util.sign reads the map as filled so far, so sign must be the last field put and is not
		// part of its own input.
		map_.put("sign", Util.sign(this.config.apikey, map_));

		StringBuilder xml = new StringBuilder();
		xml.append("<xml>");
		for (Map.Entry<String, Object> m : map_.entrySet()) {
			xml.append("<" + m.getKey() + ">");
			xml.append("<![CDATA[" + m.getValue() + "]]>");
			xml.append("</" + m.getKey() + ">");
		}
		xml.append("</xml>");
		// Encodes with the platform default charset, then decodes each byte as one ISO-8859-1
		// char, so a character that encodes to two bytes becomes two chars.
		String xmlstring = new String(xml.toString().getBytes(), "ISO8859-1");

		String result = httpsPost(transfers, xmlstring);
		Document document = DocumentHelper.parseText(result);
		Element rootElement = document.getRootElement();
		// dom4j returns null for an absent child, so a reply without return_code, or a failing one
		// without return_msg or err_code_des, throws NullPointerException at getText.
		String return_code = rootElement.element("return_code").getText();
		if (!"SUCCESS".equals(return_code)) {
			String return_msg = rootElement.element("return_msg").getText();
			return new Result(1000, return_msg);
		}
		String result_code = rootElement.element("result_code").getText();
		if (!"SUCCESS".equals(result_code)) {
			String err_code_des = rootElement.element("err_code_des").getText();
			return new Result(1000, err_code_des);
		}
		return new Result(0, partner_trade_no, result);
	}

	public Result gettransferinfo(String partner_trade_no) throws DocumentException {

		Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		map_.put("appid", this.config.appid);
		map_.put("mch_id", this.config.mchid);
		// Here the nonce is a random UUID with its dashes removed, 32 hex chars, not the timestamp
		// used by transfers.
		map_.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
		map_.put("partner_trade_no", partner_trade_no);
		map_.put("sign", Util.sign(this.config.apikey, map_));

		StringBuilder xml = new StringBuilder();
		xml.append("<xml>");
		for (Map.Entry<String, Object> m : map_.entrySet()) {
			xml.append("<" + m.getKey() + ">");
			xml.append("<![CDATA[" + m.getValue() + "]]>");
			xml.append("</" + m.getKey() + ">");
		}
		xml.append("</xml>");
		// Unlike the other requests, this XML string is sent without the ISO-8859-1 re-decoding.
		String xmlstring = xml.toString();

		String result = httpsPost(gettransferinfo, xmlstring);
		Document document = DocumentHelper.parseText(result);
		Element rootElement = document.getRootElement();
		String return_code = rootElement.element("return_code").getText();
		if (!"SUCCESS".equals(return_code)) {
			String return_msg = rootElement.element("return_msg").getText();
			return new Result(1000, return_msg);
		}
		String result_code = rootElement.element("result_code").getText();
		if (!"SUCCESS".equals(result_code)) {
			String err_code_des = rootElement.element("err_code_des").getText();
			return new Result(1000, err_code_des);
		}

		// Reaching here means the query itself succeeded, and the transfer's own status decides
		// the code. SUCCESS gives 0 and any other status gives 1000, both with the status text and
		// the raw reply.
		if ("SUCCESS".equals(rootElement.element("status").getText())) {
			return new Result(0, rootElement.element("status").getText(), result);
		} else {
			return new Result(1000, rootElement.element("status").getText(), result);
		}
	}

}
