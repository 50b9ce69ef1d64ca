package com.zallato.hd.gallery.entity;

/**
 * 消息数据基类
 */
public class BaseMessage {
    // 时间戳
    public long created;
    //点击通知执行的url
    public String confirm_url;
}
