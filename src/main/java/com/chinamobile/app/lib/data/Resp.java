package com.chinamobile.app.lib.data;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.inter.Constants;

public class Resp {

    /**
     * A manual check of fastjson parsing against a sample response. Output and parse errors are
     * printed only when Constants.DEBUG is true.
     */
    public static void main(String[] args) {
        try {
            String jsonStr = "{\"body\":{\"sessionid\":\"s3xdchancvxjfp02v74top1a\",\"hbInterval\":\"1800\"},\"head\":{\"reason\":\"\",\"retflag\":\"0\"}}";
            Resp lr = JSON.parseObject(jsonStr, Resp.class);
            if (Constants.DEBUG) {
                System.out.println(lr);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    BaseHead head;

    /**
     * @return the head
     */
    public BaseHead getHead() {
        return head;
    }

    /**
     * @param head
     *            the head to set
     */
    public void setHead(BaseHead head) {
        this.head = head;
    }

    /**
     * head and body start as empty objects, so getHead returns non-null unless setHead(null) is
     * called.
     */
    public Resp(){
        head = new BaseHead() ;
        body = new BaseBody() ;
    }

    BaseBody body;

    /**
     * retFlag and reason are separate from head.retflag and head.reason. Setting one pair does not
     * change the other.
     */
    public String retFlag;

    /**
     * @return the retFlag
     */
    public String getRetFlag() {
        return retFlag;
    }

    /**
     * @param retFlag
     *            the retFlag to set
     */
    public void setRetFlag(String retFlag) {
        this.retFlag = retFlag;
    }

    public String reason;

    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param reason
     *            the reason to set
     */
    public void setReason(String reason) {
        this.reason = reason;
    }
    public String urlstr ;

	/**
	 * @return the urlstr
	 */
	public String getUrlstr() {
		return urlstr;
	}

	/**
	 * @param urlstr the urlstr to set
	 */
	public void setUrlstr(String urlstr) {
		this.urlstr = urlstr;
	}
	
	public String params ;

	/**
	 * @return the params
	 */
	public String getParams() {
		return params;
	}

	/**
	 * @param params the params to set
	 */
	public void setParams(String params) {
		this.params = params;
	}

	 public String result ;

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}
	 public String error ;

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * toString is final. Its label reads LogonRespVO, and it leaves out body.
	 */
	@Override
	public final String toString() {
		return "LogonRespVO [head=" + head + ", retFlag=" + retFlag + ", reason=" + reason + ", urlstr=" + urlstr
				+ ", params=" + params + ", result=" + result + ", error=" + error + "]";
	}
	

}
