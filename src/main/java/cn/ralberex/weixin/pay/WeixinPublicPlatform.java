/*
 * Adds public-account OAuth and token calls on top of unified ordering; each is a GET whose JSON
 * reply fastjson parses into a Result. getAccess_token returns the server-wide token that
 * getJsapiTicket takes. getOpenId exchanges a page-authorization code for the user's openid and
 * that user's token.
 */
package cn.ralberex.weixin.pay;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.util.Result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class WeixinPublicPlatform extends WeixinUnifiedorder {

	public WeixinPublicPlatform(WeixinConfig config) {
		super(config);
	}

	private static String jsapi_ticket = "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=jsapi";
        //获取访问凭证（授权）
	public static String get_access_token = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s";
        //通过code换取网页授权access_token
	public static String access_token = "https://api.weixin.qq.com/sns/oauth2/access_token";
        //检验用户授权Token是否有效
	public static String check_access_token = "https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s";
        //刷新access_token
	public static String refresh_token = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s";
	public static String userinfo = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";

	/**
	 * The code, appid and secret go into the query as given, without URL encoding. Success returns
	 * code 0, the openid and the access_token.
	 */
	public Result getOpenId(String code) {
		String result = httpsGet(access_token + "?"
				+ String.format("appid=%s&secret=%s&code=%s&grant_type=authorization_code", this.config.appid,
						this.config.appsecret, code));
		JSONObject reJsonObject = JSON.parseObject(result);
		if(reJsonObject.containsKey("errcode")){
			return new Result(1000,reJsonObject.getString("errmsg"));
		}
		return new Result(0, reJsonObject.getString("openid"), reJsonObject.getString("access_token"));
	}

	public Result getJsapiTicket(String access_token) {
		String result = httpsGet(String.format(jsapi_ticket, access_token));
		JSONObject reJsonObject = JSON.parseObject(result);
		// Success here means errcode equals 0, not that the key is absent as in the other two
		// methods. The appid is returned alongside the ticket.
		if (reJsonObject.getInteger("errcode") != 0) {
			return new Result(1000, reJsonObject.getString("errmsg"));
		}
		return new Result(0, reJsonObject.getString("ticket"), this.config.appid);
	}

	public Result getAccess_token() {
		String result = httpsGet(String.format(get_access_token, this.config.appid, this.config.appsecret));
		JSONObject reJsonObject = JSON.parseObject(result);
		// Any reply with an errcode key counts as failure; otherwise the result is code 0 with the
		// token.
		if(reJsonObject.containsKey("errcode")){
			return new Result(1000,reJsonObject.getString("errmsg"));
		}
		return new Result(0, reJsonObject.getString("access_token"));
	}
}
