/*
 * Holds the credentials one client needs: appid and appsecret for the public-platform calls, and
 * mchid and apikey for signed merchant requests.
 */
package cn.ralberex.weixin.config;

import java.io.InputStream;

public class WeixinConfig {
	public String appid;
	public String appsecret;
	public String mchid;
	public String apikey;
	
	public static String refund="https://api.mch.weixin.qq.com/secapi/pay/refund";
	public static String refundquery="https://api.mch.weixin.qq.com/pay/refundquery";
	
	/**
	 * Passed with mchid to buildCloseableHttpClient by the refund and transfer constructors. The
	 * shorter constructors leave it null.
	 */
	public InputStream inputStream;
	
	public WeixinConfig(String appid, String appsecret, String mchid, String apikey,InputStream inputStream) {
		this.appid = appid;
		this.appsecret = appsecret;
		this.mchid = mchid;
		this.apikey = apikey;
		this.inputStream = inputStream;
	}
	public WeixinConfig(String appid, String appsecret, String mchid, String apikey) {
		this.appid = appid;
		this.appsecret = appsecret;
		this.mchid = mchid;
		this.apikey = apikey;
	}

	public WeixinConfig(String appid, String appsecret) {
		this.appid = appid;
		this.appsecret = appsecret;
	}
}
