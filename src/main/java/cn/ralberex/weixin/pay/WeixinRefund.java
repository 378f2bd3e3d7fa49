/*
 * Requests refunds of paid orders and queries refund state through the merchant HTTPS client built
 * from the config's inputStream and mchid. Both methods put fields into a key-sorted TreeMap, add
 * sign last, write CDATA elements inside <xml>, post, and check return_code then result_code in
 * the reply. Every Result carries the raw reply XML. Failure is code 1000 with the service
 * message, and success is code 0 with an empty message.
 */
package cn.ralberex.weixin.pay;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.util.Result;
import cn.ralberex.weixin.util.Util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WeixinRefund extends WeixinPay {

	public WeixinRefund(WeixinConfig config) {
		super(config);
		buildCloseableHttpClient(config.inputStream, config.mchid);
	}

	/**
	 * The two methods post to these constants, not to the same-named fields in WeixinConfig.
	 */
	public static final String refund = "https://api.mch.weixin.qq.com/secapi/pay/refund";
	public static final String refundquery = "https://api.mch.weixin.qq.com/pay/refundquery";

	/**
	 * Both amounts are scaled by 100 and truncated, so 10.00 and 2.50 send 1000 and 250.
	 * op_user_id falls back to mchid when null or empty.
	 */
	public Result refund(String out_trade_no, String out_refund_no, BigDecimal total_fee, BigDecimal refund_fee,
			String op_user_id) throws UnsupportedEncodingException, DocumentException {

		// Plain compareTo, so the order is the case-sensitive natural string order, and the XML
		// follows it.
		Map<String, Object> map = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		map.put("total_fee", String.valueOf(convertBigIntegerByBigDecimal(total_fee)));
		map.put("refund_fee", String.valueOf(convertBigIntegerByBigDecimal(refund_fee)));
		map.put("refund_fee_type", "CNY");
		map.put("op_user_id", (op_user_id == null || "".equals(op_user_id)) ? this.config.mchid : op_user_id);
		map.put("appid", this.config.appid);
		map.put("mch_id", this.config.mchid);
		map.put("nonce_str", UUID());
		map.put("out_trade_no", out_trade_no);
		map.put("out_refund_no", out_refund_no);
		map.put("sign", Util.sign(this.config.apikey, map));

		StringBuilder xml = new StringBuilder();
		xml.append("<xml>");
		for (Map.Entry<String, Object> m : map.entrySet()) {
			xml.append("<" + m.getKey() + ">");
			xml.append("<![CDATA[" + m.getValue() + "]]>");
			xml.append("</" + m.getKey() + ">");
		}
		xml.append("</xml>");
		// Same ISO-8859-1 re-decoding of default-charset bytes as in the transfer request.
		String xmlstring = new String(xml.toString().getBytes(), "ISO8859-1");
		String content = httpsPost(refund, xmlstring);
		Document document = DocumentHelper.parseText(content);
		Element rootElement = document.getRootElement();
		String return_code = rootElement.element("return_code").getText();
		// return_msg is read before the code check, so the reply must contain it even on success,
		// or getText throws NullPointerException.
		String return_msg = rootElement.element("return_msg").getText();
		if (!"SUCCESS".equals(return_code)) {
			return new Result(1000, return_msg, content);
		}
		String result_code = rootElement.element("result_code").getText();
		if (!"SUCCESS".equals(result_code)) {
			String err_code_des = rootElement.element("err_code_des").getText();
			return new Result(1000, err_code_des, content);
		}
		// The success message is empty; refund details are only in the raw reply.
		return new Result(0, "", content);
	}

	/**
	 * The request carries appid, mch_id, nonce_str, sign and whichever of transaction_id,
	 * out_trade_no, out_refund_no and refund_id are given; the query is keyed by those.
	 */
	public Result refundquery(String transaction_id, String out_trade_no, String out_refund_no, String refund_id)
			throws UnsupportedEncodingException, DocumentException {

		Map<String, Object> map = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		map.put("appid", this.config.appid);
		map.put("mch_id", this.config.mchid);
		map.put("nonce_str", UUID());
		// Each identifier is added only when non-null and non-empty, so blank ones are left out of
		// both the XML and the signature.
		if (transaction_id != null && !"".equals(transaction_id)) {
			map.put("transaction_id", transaction_id);
		}
		if (out_trade_no != null && !"".equals(out_trade_no)) {
			map.put("out_trade_no", out_trade_no);
		}
		if (out_refund_no != null && !"".equals(out_refund_no)) {
			map.put("out_refund_no", out_refund_no);
		}
		if (refund_id != null && !"".equals(refund_id)) {
			map.put("refund_id", refund_id);
		}
		// Signed after the other fields are in the map, so it must stay the last put.
		map.put("sign", Util.sign(this.config.apikey, map));

		StringBuilder xml = new StringBuilder();
		xml.append("<xml>");
		for (Map.Entry<String, Object> m : map.entrySet()) {
			xml.append("<" + m.getKey() + ">");
			xml.append("<![CDATA[" + m.getValue() + "]]>");
			xml.append("</" + m.getKey() + ">");
		}
		xml.append("</xml>");
		String xmlstring = new String(xml.toString().getBytes(), "ISO8859-1");
		String content = httpsPost(refundquery, xmlstring);
		Document document = DocumentHelper.parseText(content);
		Element rootElement = document.getRootElement();
		String return_code = rootElement.element("return_code").getText();
		// As in refund, return_msg must be present whether or not the call succeeded.
		String return_msg = rootElement.element("return_msg").getText();
		if (!"SUCCESS".equals(return_code)) {
			return new Result(1000, return_msg, content);
		}
		String result_code = rootElement.element("result_code").getText();
		if (!"SUCCESS".equals(result_code)) {
			String err_code_des = rootElement.element("err_code_des").getText();
			return new Result(1000, err_code_des, content);
		}
		return new Result(0, "", content);
	}

	/**
	 * Builds a map with refund's field names and empty values, then prints the keys in TreeMap
	 * order: appid, mch_id, nonce_str, op_user_id, out_refund_no, out_trade_no, refund_fee,
	 * refund_fee_type, sign, total_fee. This is the order the refund XML uses.
	 */
	public static void main(String[] args) {

		Map<String, Object> map = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		map.put("total_fee", "");
		map.put("refund_fee", "");
		map.put("refund_fee_type", "CNY");
		map.put("op_user_id", "");
		map.put("appid", "");
		map.put("mch_id", "");
		map.put("nonce_str", "");
		map.put("out_trade_no", "");
		map.put("out_refund_no", "");
		map.put("sign", "");

		for (String key : map.keySet()) {
			System.out.println(key);
		}

	}

}
