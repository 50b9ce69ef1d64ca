/*
 * Serializable sync command carrying package, action, token, params and the sending Author.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;

/**
 * 同步命令
 */
public class Command implements Serializable {
    public String pkg;
    public String action;
    public String token;
    public String params;
    public Author src;
}
