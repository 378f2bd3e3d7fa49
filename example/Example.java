import java.math.BigDecimal;
import java.util.Map;

import cn.ralberex.weixin.config.WeixinConfig;
import cn.ralberex.weixin.pay.WeixinPublicPlatform;
import cn.ralberex.weixin.util.Result;

/**
 * A web page's back end: token, JSAPI ticket, openid from the web authorization code given on the
 * command line, then a JSAPI order whose parameters the page needs to start payment.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		WeixinPublicPlatform platform = new WeixinPublicPlatform(new WeixinConfig("wx0a1b2c3d4e5f6a7b", "stubappsecret",
				"1234567890", "stubapikey0123456789abcdefghijkl"));

		Result token = print("access_token", platform.getAccess_token());
		print("jsapi_ticket", platform.getJsapiTicket(token.getMsg()));
		Result user = print("openid", platform.getOpenId(args[0]));

		Map<String, Object> pay = platform.sendJSAPIUnifiedorder("ORDER" + System.currentTimeMillis(), "会员充值",
				new BigDecimal("9.99"), "https://example.com/notify", "", "127.0.0.1", user.getMsg());
		System.out.println("JSAPI payment: " + pay);
	}

	static Result print(String name, Result result) {
		System.out.println(name + ": code=" + result.getCode() + " msg=" + result.getMsg() + " data=" + result.getData());
		if (result.getCode() != 0) {
			System.exit(1);
		}
		return result;
	}
}
