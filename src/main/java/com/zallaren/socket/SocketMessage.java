/*
 * Carries one exchange over the socket: type, token and data from the incoming JSON, plus a
 * responseData field that a handler fills in. toString writes all four fields as JSON and passes
 * it through StringUtil.encrypt, which is the form sendDataToServer writes.
 */
package com.zallaren.socket;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.util.StringUtil;

import org.json.JSONObject;

public class SocketMessage {

	String messageType;
	String tokenNumber;
	String data;
	String responseData;

	// Waits up to about two seconds for the response to be set
	public String getResponseData() {
		int count = 100;
		// Returns as soon as responseData is non-empty; after 100 checks of 20 ms it returns
		// whatever is there, possibly null or empty.
		while (StringUtil.isEmpty(responseData) && count > 0) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				AsyncLogger.logError(e);
			}
			count--;
		}
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}

	public SocketMessage(String messageType, String tokenNumber, String data) {
		this.messageType = messageType;
		this.tokenNumber = tokenNumber;
		this.data = data;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getTokenNumber() {
		return tokenNumber;
	}

	public void setTokenNumber(String tokenNumber) {
		this.tokenNumber = tokenNumber;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("messageType", messageType);
			jsonObject.put("tokenNumber", tokenNumber);
			jsonObject.put("data", data);
			// With org.json, putting a null value removes the key, so unset fields are left out of
			// the output.
			jsonObject.put("responseData", responseData);
		} catch (Exception e) {
			AsyncLogger.logError(e);
		}
		return StringUtil.encrypt(jsonObject.toString());
	}

}
