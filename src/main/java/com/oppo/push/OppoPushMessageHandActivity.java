/*
 * Handles an opened push notification by reading the JSON in the "custom" extra and turning its
 * land object into a pending landing for MainActivity. It records a view statistic. It then either
 * sends an event to a running MainActivity or starts MainActivity. The activity sets no layout and
 * finishes on every path through onCreate.
 */
package com.oppo.push;

import common.GsonUtil;
import common.StringUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.model.ErrorRecord;
import app.data.model.UploadManager;

import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.LandInfo;
import com.pelverix.model.PushPayload;
import com.pelverix.service.SettingService;

import java.util.HashMap;
import java.util.Map;

/**
 * Oppo+ 推送消息处理
 */
public class OppoPushMessageHandActivity extends Activity {

    private static final String TAG=OppoPushMessageHandActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LandInfo landInfo = null;
        super.onCreate(savedInstanceState);
        Logger.e(TAG,"custom = " + getIntent().getStringExtra("custom"));
        if (getIntent()==null){
            finish();
        }else {
            String customStr = getIntent().getStringExtra("custom");

            // An empty or missing payload skips all handling; landInfo then stays null and the
            // final null check finishes the activity.
            if (StringUtil.isNotEmpty(customStr)){
                // Any exception in this block is only printed; finally still finishes the
                // activity.
                try {
                    PushPayload payload = GsonUtil.getGson().fromJson(customStr, PushPayload.class);
                    landInfo= payload.getLand();

                    String intentTitleData=getIntent().getStringExtra("title");
                    String intentText=getIntent().getStringExtra("content");

                    // The "title" and "content" extras and the land are combined into one JSON
                    // string. That string is used both as the URL-params entry in the land's
                    // intent data and as the stat record's page params.
                    Map<String, Object> mapV2 = new HashMap<String, Object>();
                    mapV2.put("title", intentTitleData);
                    mapV2.put("text", intentText);
                    mapV2.put("land", landInfo);
                    String pushTextJSON = GsonUtil.getGson().toJson(mapV2);

                    Map<String, String> tempIntentData = new HashMap<String, String>();
                    tempIntentData.put("_s_from_m_address_e_", AppPage.tui_song.name());
                    tempIntentData.put("KEY_FROM_URL_PARAMS", pushTextJSON);
                    landInfo.setTempIntentData(tempIntentData);
                    landInfo.setFrom(1);
                    landInfo.setSf(ErrorRecord.createTitleMap("001",intentTitleData));

                    //进入页面
                    MainActivity.setPendingLand(landInfo);

                    // The land is already pending before either branch below runs.
                    StatRecord record = StatRecord.getNewInstance();
                    record.setPage(AppPage.tui_song.name());
                    record.setParentPage(null);
                    record.setPageParams(pushTextJSON);
                    record.setAction(ActionType.view.name());
                    record.setTarget(AppPage.page_self.name());
                    UploadManager.addToDB(record);
                    // A running MainActivity only receives an event with SettingService.eventCodeK
                    // at its location; no new activity is started.
                    if (MainActivity.isRunning()) {
                        Event mainEvent = new Event(
                                BaseActivity.findLocation(MainActivity.class),
                                SettingService.eventCodeK);
                        BaseApplication.getDefaultMessageSender().sendEvent(mainEvent);
                    } else {
                        // Otherwise a push-started splash stat is reported. MainActivity is then
                        // started from the application context, carrying the push page name and
                        // the raw custom string.
                        GuideActivity.reportSplashStat("推送启动",payload);
                        Intent intent = MainActivity.createIntent(SupperApplication.getInstance());
                        intent.putExtra("_s_from_m_address_e_", AppPage.tui_song.name());
                        SupperActivity.putCustomData(intent, customStr);
                        SupperApplication.getInstance().startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    finish();
                }
            }

            // Reached with a null land when the payload is empty or parsing fails before land is
            // read; the raw string is logged.
            if (null==landInfo){
                Logger.e(TAG,"customStr=" + customStr);
                finish();
            }
        }
    }

}
