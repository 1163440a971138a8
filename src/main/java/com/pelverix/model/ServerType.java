/*
 * Two constants; in ordinal order, Server comes before Local.
 */
package com.pelverix.model;

/**
 * 数据从哪里来：服务器，或本机保存的
 */
public enum ServerType {
	Server, Local
}
