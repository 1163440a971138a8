/*
 * Takes the app type, version name and device id from SettingService at the moment current() is
 * called and holds them in one serializable object, which a batch of upload records shares.
 */
package tracking;

import com.pelverix.service.SettingService;

import java.io.Serializable;

/**
 * 一批上报记录共用的基本信息
 */
public class StatBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private int app_type;
	private String app_ver;
	private String device_id;

	public static StatBase current() {
		StatBase base = new StatBase();
		base.app_type = SettingService.getAppType();
		base.app_ver = SettingService.getVersionName();
		base.device_id = SettingService.getAppDeviceId();
		return base;
	}
}
