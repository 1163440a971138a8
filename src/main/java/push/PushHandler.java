package push;

import com.pelverix.service.SettingService;

import java.util.HashMap;
import java.util.Map;

import services.ServerApi;

/**
 * 推送消息的处理结果上报
 */
public class PushHandler {

    /**
     * 告诉服务器消息已处理（阻塞，在工作线程调用）
     *
     * @param handType 处理方式
     */
    public static void reportHandled(String msgId, String handType) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("msgId", msgId);
        body.put("type", handType);
        body.put("deviceId", SettingService.getAppDeviceId());
        ServerApi.post("/push/handled", body);
    }
}
