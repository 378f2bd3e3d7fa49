/*
 * Wraps the text of one template message slot in a serializable holder whose value can be read or
 * replaced after construction.
 */
package cn.ralberex.weixin.msg;

import java.io.Serializable;

/**
 * One template message slot, serialized as {"value":"..."}.
 */
public class TemplateMsgValue implements Serializable {

	private static final long serialVersionUID = 1L;
	private String value;

	public TemplateMsgValue(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
