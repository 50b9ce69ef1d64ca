/*
 * Carries one received push message from the native callback, through a Handler message, into a
 * broadcast Intent extra; being Serializable is what allows the extra.
 */
package com.zallato.gallery;

import java.io.Serializable;

public class SSPushMsg implements Serializable
{
	public int mAppId;//消息应用的ID号
	public int mToUserId;//接收消息的用户ID号
	public int mFromUserId;//发送消息的用户ID号
	public int mMessageId;//消息的ID号
	public String mContent;//消息的内容
	
	public SSPushMsg(int nAppId, int nToUserId, int nFromUserId, int nMsgId, String sContent)
	{
		mAppId = nAppId;
		mToUserId = nToUserId;
		mFromUserId = nFromUserId;
		mMessageId = nMsgId;
		mContent = sContent;
	}
}
