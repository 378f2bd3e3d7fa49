package cn.ralberex.weixin.util;

public enum WeixinPayType {
    JSAPI,//公众号支付
    NATIVE, //扫码支付
    APP;//app支付
}
