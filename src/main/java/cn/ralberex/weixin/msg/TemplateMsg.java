/*
 * Holds the seven fill-in values of a template message, first, keyword1 to keyword5 and remark,
 * each a TemplateMsgValue. It has plain getters and setters and no checks, so any slot may be
 * null.
 */
package cn.ralberex.weixin.msg;

import java.io.Serializable;

public class TemplateMsg implements Serializable { 

	/**
	 * Keep this value when editing fields, since Java serialization rejects instances written
	 * under a different serialVersionUID.
	 */
	private static final long serialVersionUID = 6692316356497042598L;
	private TemplateMsgValue first;
    private TemplateMsgValue keyword1;  
    private TemplateMsgValue keyword2;  
    private TemplateMsgValue keyword3;  
    private TemplateMsgValue keyword4;  
    private TemplateMsgValue keyword5;  
    private TemplateMsgValue remark;

	/**
	 * Arguments map to fields in declaration order, so passing them in the wrong order silently
	 * swaps slots. All seven are positional and each may be null.
	 */
	public TemplateMsg(TemplateMsgValue first, TemplateMsgValue keyword1,
			TemplateMsgValue keyword2, TemplateMsgValue keyword3,
			TemplateMsgValue keyword4, TemplateMsgValue keyword5,TemplateMsgValue remark) {
		super();
		this.first = first;
		this.keyword1 = keyword1;
		this.keyword2 = keyword2;
		this.keyword3 = keyword3;
		this.keyword4 = keyword4;
		this.keyword5 = keyword5;
		this.remark = remark;
	}

	public TemplateMsgValue getFirst() {
		return first;
	}

	public void setFirst(TemplateMsgValue first) {
		this.first = first;
	}

	public TemplateMsgValue getKeyword1() {
		return keyword1;
	}

	public void setKeyword1(TemplateMsgValue keyword1) {
		this.keyword1 = keyword1;
	}

	public TemplateMsgValue getKeyword2() {
		return keyword2;
	}

	public void setKeyword2(TemplateMsgValue keyword2) {
		this.keyword2 = keyword2;
	}

	public TemplateMsgValue getKeyword3() {
		return keyword3;
	}

	public void setKeyword3(TemplateMsgValue keyword3) {
		this.keyword3 = keyword3;
	}

	public TemplateMsgValue getKeyword4() {
		return keyword4;
	}

	public void setKeyword4(TemplateMsgValue keyword4) {
		this.keyword4 = keyword4;
	}

	public TemplateMsgValue getKeyword5() {
		return keyword5;
	}

	public void setKeyword5(TemplateMsgValue keyword5) {
		this.keyword5 = keyword5;
	}

	public TemplateMsgValue getRemark() {
		return remark;
	}

	public void setRemark(TemplateMsgValue remark) {
		this.remark = remark;
	}  
	
	
}
