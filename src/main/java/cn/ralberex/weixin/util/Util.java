/*
 * Computes the pay API's MD5 signature. The list form copies the pairs into an insertion-ordered
 * map, where a repeated name keeps its first position but takes the last value, and then delegates
 * to the map form. Neither form sorts, so the caller fixes the field order.
 */
package cn.ralberex.weixin.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class Util {

	/**
	 * 签名：按给定顺序拼接非空的 name=value，末尾加 key=apikey，取 MD5 大写十六进制
	 */
	public static String sign(String apikey, List<NameValuePair> params) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (NameValuePair param : params) {
			map.put(param.getName(), param.getValue());
		}
		return sign(apikey, map);
	}

	public static String sign(String apikey, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> m : params.entrySet()) {
			// Nulls and values whose text is empty are skipped, so {a=1, b=""} signs the text
			// a=1&key=apikey.
			if (m.getValue() != null && !"".equals(m.getValue().toString())) {
				sb.append(m.getKey()).append("=").append(m.getValue()).append("&");
			}
		}
		sb.append("key=").append(apikey);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
