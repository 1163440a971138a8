/*
 * Static switches: ads are on exactly when AppUtils.isAdvDisabled returns false, while IM is
 * hard-wired on.
 */
package com.pelverix.model;

import com.pelverix.util.AppUtils;

import java.io.Serializable;

public class FeatureFlags implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * 广告是否开启
	 * @return true=开启，false=关闭
	 */
	public static boolean adv_is_opened() {
		return !AppUtils.isAdvDisabled();
	}

	/**
	 * IM是否开启
	 * @return true=开启，false=关闭
	 */
	public static boolean im_is_opened() {
		// Always true; no condition is checked.
		return true;
	}

}
