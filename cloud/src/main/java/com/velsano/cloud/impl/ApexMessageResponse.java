/*
 * Reply to a received message that reuses its request id and protocol type and carries an integer
 * result flag.
 */
package com.velsano.cloud.impl;

import android.support.annotation.Keep;

/**
 * 受信メッセージに対する応答メッセージ
 */
public class ApexMessageResponse extends ApexMessageImpl {
	
	/** 成功/失敗 */
	@Keep
    private int result = 0;

	/**
	 * コンストラクタ
	 * @param orig 元のメッセージ
	 * @param responseMessage 応答メッセージ
	 */
	public ApexMessageResponse(ApexMessageImpl orig, String responseMessage) {
		super(orig.getRequestId(), orig.getProtocolType(), responseMessage);
	}
	
	public void setResult(boolean result) {
		// Stored as 1 for true and 0 for false.
		this.result = (result ? 1 : 0);
	}
}
