package cn.ralberex.weixin.util;

/**
 * A call's outcome: code 0 for success, 1000 for failure, a message and optional data.
 */
public class Result {

	private int code;
	private String msg;
	private String data;

	public Result(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public Result(int code, String msg, String data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}
}
