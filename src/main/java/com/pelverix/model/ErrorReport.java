/*
 * Empty serializable type that declares only its fixed serialization version.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 上报给服务器的错误报告
 */
public class ErrorReport implements Serializable {

	private static final long serialVersionUID = 1L;
}
