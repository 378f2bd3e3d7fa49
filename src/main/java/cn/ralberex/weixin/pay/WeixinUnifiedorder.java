/*
 * Places unified orders and turns the prepay id into the parameters an APP or JSAPI client needs
 * to start payment. The private unifiedorder builds a signed parameter list, posts it as XML and
 * reduces the reply to a map holding status plus either prepayId or message and obj. The public
 * entry points pass that map to toAPPAPIReturnMap or toJSAPIReturnMap. These copy failures through
 * unchanged, and on success build a new key-sorted map signed with the API key. Unlike the refund
 * and transfer classes, the constructor does not call buildCloseableHttpClient.
 */
package cn.ralberex.weixin.pay;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.util.Util;
import cn.ralberex.weixin.util.WeixinPayType;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WeixinUnifiedorder extends WeixinPay {

	public WeixinUnifiedorder(WeixinConfig config) {
		super(config);
	}

	public static String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	/**
	 * 调用统一下单接口
	 * 
	 * @return Map：status为true时含prepayId；为false时message是错误信息，obj是微信返回内容
	 * @throws UnsupportedEncodingException
	 */
	private Map<String, Object> unifiedorder(WeixinPayType weixinPayType, String orderSn, String body,
			BigDecimal money, String backEndUrl, String attach, String ip,String openId)
					throws DocumentException, UnsupportedEncodingException {
		Map<String, Object> map = new HashMap<>();

		// Kept as a list rather than a TreeMap, so parameters are added in ascending key order by
		// hand and the XML follows that order. A new parameter belongs at its alphabetical place.
		List<NameValuePair> packageParams = new LinkedList<NameValuePair>();

		packageParams.add(new BasicNameValuePair("appid", this.config.appid));
		// attach is sent only when non-empty. attach is URL-encoded as UTF-8 before signing, so the
		// encoded form is both signed and sent; body is sent as given.
		if (attach != null && !"".equals(attach)) {
			packageParams.add(new BasicNameValuePair("attach", URLEncoder.encode(attach, "UTF-8")));
		}
		packageParams.add(new BasicNameValuePair("body", body));
		packageParams.add(new BasicNameValuePair("mch_id", this.config.mchid));
		packageParams.add(new BasicNameValuePair("nonce_str", UUID()));
		packageParams.add(new BasicNameValuePair("notify_url", backEndUrl));
		// openid is sent only for JSAPI; the APP path passes null for it.
		if(weixinPayType==WeixinPayType.JSAPI){
			packageParams.add(new BasicNameValuePair("openid", openId));
		}
		packageParams.add(new BasicNameValuePair("out_trade_no", orderSn));
		packageParams.add(new BasicNameValuePair("spbill_create_ip", ip));
		// Scaled by 100 and truncated: money 0.01 becomes total_fee 1, and 9.999 sends 999.
		packageParams.add(new BasicNameValuePair("total_fee", String.valueOf(convertBigIntegerByBigDecimal(money))));
		// trade_type is the enum constant's name, APP or JSAPI on the two shown paths.
		packageParams.add(new BasicNameValuePair("trade_type", weixinPayType.name()));
		// Signed over every parameter added so far, so sign must stay the last element added.
		packageParams.add(new BasicNameValuePair("sign", Util.sign(this.config.apikey, packageParams)));

		StringBuilder xml = new StringBuilder();
		xml.append("<xml>");
		for (int i = 0; i < packageParams.size(); i++) {
			xml.append("<" + packageParams.get(i).getName() + ">");
			xml.append("<![CDATA[" + packageParams.get(i).getValue() + "]]>");
			xml.append("</" + packageParams.get(i).getName() + ">");
		}
		xml.append("</xml>");
		String xmlstring = new String(xml.toString().getBytes(), "ISO8859-1");
		String content = httpsPost(url, xmlstring);
		Document document = DocumentHelper.parseText(content);
		Element rootElement = document.getRootElement();
		String return_code = rootElement.element("return_code").getText();
		// return_msg is read before return_code is checked, so it must be present even on success.
		String return_msg = rootElement.element("return_msg").getText();
		if (!"SUCCESS".equals(return_code)) {
			// Failure maps hold status false, message, and the raw reply under obj; they never
			// hold prepayId.
			map.put("status", false);
			map.put("message", return_msg);
			map.put("obj", content);
			return map;
		}
		String result_code = rootElement.element("result_code").getText();
		if (!"SUCCESS".equals(result_code)) {
			String err_code_des = rootElement.element("err_code_des").getText();
			map.put("status", false);
			map.put("message", err_code_des);
			map.put("obj", content);
			return map;
		}
		// Success maps hold only status true and prepayId, which both converters read.
		String prepay_id = rootElement.element("prepay_id").getText();
		map.put("status", true);
		map.put("prepayId", prepay_id);
		return map;
	}

	/**
	 * 请求APP支付接口
	 * 
	 * @param orderSn
	 *            订单编号
	 * @param body
	 *            订单标题
	 * @param money
	 *            金额
	 * @param backEndUrl
	 *            回调地址
	 * @param attach
	 *            附加字段
	 * @param ip
	 *            用户Ip
	 * @return Map：status为false时message是错误信息；为true时含APP调起支付所需参数
	 * @throws DocumentException
	 * @throws UnsupportedEncodingException
	 */
	public Map<String, Object> sendAPPUnifiedorder(String orderSn, String body, BigDecimal money, String backEndUrl,
			String attach, String ip) throws DocumentException, UnsupportedEncodingException {
		return toAPPAPIReturnMap(unifiedorder(WeixinPayType.APP, orderSn, body, money, backEndUrl, attach, ip,null));
	}
	/**
	 * 发起JSAPI预支付统一下单调用
	 * @param orderSn 订单编号
	 * @param body 订单标题
	 * @param money 金额
	 * @param backEndUrl 回调地址
	 * @param attach 附加字段
	 * @param ip 用户IP
	 * @param openId 公众号用户的唯一id
	 * @throws DocumentException
	 * @throws UnsupportedEncodingException
	 */
	public Map<String, Object> sendJSAPIUnifiedorder(String orderSn, String body, BigDecimal money, String backEndUrl,
			String attach, String ip,String openId) throws DocumentException, UnsupportedEncodingException {
		// On this path openId is sent as the openid parameter.
		return toJSAPIReturnMap(unifiedorder(WeixinPayType.JSAPI, orderSn, body, money, backEndUrl, attach, ip,openId));
	}

	/**
	 * 返回Map,给APP做参数的map
	 * 
	 * @param map
	 *            返回的微信数据
	 * @return Map：status为false时message是错误信息；为true时含APP调起支付所需参数
	 */
	private Map<String, Object> toAPPAPIReturnMap(Map<String, Object> map) {

		Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		// The unboxing relies on status being set, which unifiedorder does on every return path. A
		// failure map is copied whole into the sorted map.
		if (!(Boolean) map.get("status")) {
			map_.putAll(map);
			return map_;
		}

		String prepay_id = map.get("prepayId").toString();

		// The output uses the lowercase keys prepayid, partnerid and noncestr, unlike the input's
		// prepayId.
		map_.put("prepayid", prepay_id);
		map_.put("partnerid", this.config.mchid);
		map_.put("appid", this.config.appid);
		map_.put("package", "Sign=WXPay");
		map_.put("noncestr", UUID());
		// Timestamp in whole seconds: 1234567 ms gives 1234.
		map_.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
		// The signature covers the six fields above. status is added afterwards, so it is not
		// signed.
		map_.put("sign", Util.sign(this.config.apikey, map_));
		map_.put("status", true);
		return map_;
	}
	/**
	 * 返回微信JSAPI支付所需参数
	 * @param map
	 */
	private Map<String, Object> toJSAPIReturnMap(Map<String, Object> map){
		Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		if (!(Boolean) map.get("status")) {
			map_.putAll(map);
			return map_;
		}

		map_.put("appId", this.config.appid);
		// The TreeMap orders these camel-case keys appId, nonceStr, package, signType, timeStamp,
		// which is the map's iteration order when signed.
		map_.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000L));
		map_.put("nonceStr", UUID());
		// package carries the prepay id behind a prepay_id= prefix: prepayId abc gives
		// prepay_id=abc.
		map_.put("package", "prepay_id="+map.get("prepayId").toString());
		map_.put("signType","MD5");
		// paySign is computed over the five fields above; status is added after signing and stays
		// outside it.
		map_.put("paySign", Util.sign(this.config.apikey, map_));
		map_.put("status", true);
		return map_;
	}

}
