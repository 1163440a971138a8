/*
 * Shows two preference cards and stores the one the user taps. Tapping a card animates it toward
 * the centre while the other slides off screen, and a background task saves the choice at the same
 * time. When the animation ends, openNextScreen moves on and the activity finishes with RESULT_OK.
 * The "from_loc" extra read in onCreate is used twice: it sets the save task's from-launch flag
 * and decides whether MainActivity is started. Page views and clicks are turned into stat records
 * by buildStatEvent and queued through UploadManager.
 */
package com.pelverix.activity;

import common.DensityUtil;
import common.GsonUtil;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.data.model.UploadManager;

import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

import notch.ChapterSpaceHolder;

import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig;
import com.pelverix.model.LauncherPage;
import com.pelverix.model.PageRegistry;
import com.pelverix.service.SettingService;
import com.pelverix.task.SaveHobbyTask;
import com.pelverix.widget.TripleBackGroundView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 偏好选择
 */
public class PreferenceChoiceActivityNew extends SupperActivity implements View.OnClickListener {

    TripleBackGroundView maleView, femaleView;
    FrameLayout contentFrame;
    AnimatorSet animatorSet;
    /**
     * Holds the URI of the EventType given to createIntent. It is compared case-insensitively with
     * the login and guide screen URIs. If the extra is missing it is null, and neither comparison
     * matches.
     */
    private volatile String fromLocation = "";

    /**
     * Callers should build the launch intent here so that the "from_loc" extra, which drives
     * navigation and the save task's flag, is always set.
     */
    public static Intent createIntent(Context context, EventType eventType) {
        Intent intent = new Intent(context, PreferenceChoiceActivityNew.class);
        intent.putExtra("from_loc", eventType.getUri());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maleView = (TripleBackGroundView) findViewById(R.id.male);
        femaleView = (TripleBackGroundView) findViewById(R.id.female);
        contentFrame = (FrameLayout) findViewById(R.id.contentView);
        PageRegistry.getInstance().put(AppPage.pian_hao_xuan_zhe, LauncherPage.getNewInstance());
        SupperApplication.recordPageStat(AppPage.pian_hao_xuan_zhe.name(), AppConfig.STAT("偏好选择_进入"));
        UploadManager.addToDB2(buildStatEvent(ActionType.view, AppPage.page_self.name(), null));

        ChapterSpaceHolder.setup(this);
        setDisableSwipe();
        fromLocation = this.getIntent().getStringExtra("from_loc");

        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before cancel. Cancelling also fires onAnimationEnd, which would
        // otherwise call openNextScreen on an activity that is being destroyed.
        if(animatorSet!=null){
            if(animatorSet.isRunning()) {
                animatorSet.removeAllListeners();
                animatorSet.cancel();
            }
        }
        closeProgressDialog();
        SupperApplication.recordPageStat(AppPage.pian_hao_xuan_zhe.name(), AppConfig.STAT("偏好选择_退出"));
    }

    @Override
    protected int getContentView() {
        return R.layout.act_preference_choice_new;
    }


    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The male card maps to 1 and the female card to 2. Any other clicked view keeps -1, which
        // skips saving and goes straight to the next screen, but the click is still reported.
        int ageid = -1;
        if (v == maleView) {
            ageid = 1;
        }else if (v == femaleView) {
            ageid = 2;
        }

        if(ageid>-1) {
            submitChoice(ageid);
        }else{
            openNextScreen();
        }

        reportChoiceClick(ageid);
    }

    private void reportChoiceClick(int ageid){
        Map<String,String> map=new HashMap<>();
        map.put("Preference",ageid==1?"我是男生":"我是女生");
        UploadManager.addToDB2(buildStatEvent(ActionType.click,"偏好_item",map));
    }

    /**
     * Set when a save starts and cleared only in the task's onFinally. Further taps are ignored
     * until the task completes or fails.
     */
    boolean choosing = false;

    private void submitChoice(final int ageid) {
        if (!choosing) {
            choosing=true;
            if(ageid==2){
                animateSelection(femaleView,maleView);
            }else if(ageid==1){
                animateSelection(maleView,femaleView);
            }
            SaveHobbyTask task = new SaveHobbyTask(this, ageid) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    onChoiceSaved((Boolean) o);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                }

                // Runs the base success handling first. It then sends an in-app Event carrying the
                // chosen id and a system broadcast so that other components can react to the
                // change.
                protected void onChoiceSaved(Boolean o) throws Exception {
                    super.onSuccess(o);
                    Event event=new Event(EventType.any, SettingService.eventCodeAc);
                    event.setData(ageid);
                    PreferenceChoiceActivityNew.this.sendEvent(event);
                    Intent intent=new Intent("com.pelverix.HOBBY_TAG_ID_CHANGED");
                    PreferenceChoiceActivityNew.this.sendBroadcast(intent);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    PreferenceChoiceActivityNew.this.closeProgressDialog();
                    PreferenceChoiceActivityNew.this.choosing = false;
                }
            };
            String loginEventUri = new EventType(LoginActivityNew.class.getName()).getUri();
            String guideEventUri = new EventType(GuideActivity.class.getName()).getUri();
            // The save task is flagged as part of launch only when this screen was opened from the
            // login screen or the guide screen.
            task.setFromLaunch(loginEventUri.equalsIgnoreCase(fromLocation)||guideEventUri.equalsIgnoreCase(fromLocation));
            task.execute();
        }
    }

    private void animateSelection(final TripleBackGroundView targetView, TripleBackGroundView defaultView) {
        contentFrame.setBackgroundColor(Color.WHITE);
        List<Animator> animators=new ArrayList<>();
        // ObjectAnimator drives these named float properties through the view's matching setters.
        // The chosen card's radii grow to 123dp and 97dp.
        ObjectAnimator outRadiusAnim=ObjectAnimator.ofFloat(targetView,"outRadius", DensityUtil.dip2px(this,123));
        ObjectAnimator middleRadiusAnim=ObjectAnimator.ofFloat(targetView,"middleRadius", DensityUtil.dip2px(this,97));

        animators.add(outRadiusAnim);
        animators.add(middleRadiusAnim);

        Rect rect=new Rect();
        contentFrame.getGlobalVisibleRect(rect);
        int toX=rect.centerX();
        int toY=rect.centerY();

        // The offset is the content-frame centre minus the card centre, pulled 43dp back toward
        // zero. For example, with frame centre x 540, card centre x 270 and 43dp = 129px, toX =
        // 270 - 129 = 141, so the card stops short of the exact centre.
        targetView.getGlobalVisibleRect(rect);
        toX-= rect.centerX();
        int yiWei=DensityUtil.dip2px(this,43);
        toX=toX>0?toX-yiWei:toX+yiWei;

        toY-= rect.centerY();
        toY=toY>0?toY-yiWei:toY+yiWei;

        ObjectAnimator translationXAnim=ObjectAnimator.ofFloat(targetView,"translationX", toX);
        ObjectAnimator translationYAnim=ObjectAnimator.ofFloat(targetView,"translationY", toY);

        animators.add(translationXAnim);
        animators.add(translationYAnim);

        // The other card leaves the screen by moving 1000px up if it is the female card, or 1000px
        // down otherwise.
        ObjectAnimator subItemTranslationYObjectAnimator=ObjectAnimator.ofFloat(defaultView,"translationY",defaultView ==femaleView?-1000:1000);
        animators.add(subItemTranslationYObjectAnimator);


        animatorSet=new AnimatorSet();
        animatorSet.playTogether(animators);
        // All five animations run together for 800ms. Navigation waits for the animation to end,
        // not for the save task.
        animatorSet.setDuration(800);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                openNextScreen();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * MainActivity is started when the app type is 9, or otherwise only when this screen was
     * opened from the guide. In every case the activity then finishes with RESULT_OK for its
     * caller.
     */
    private void openNextScreen() {
        String guideEventUri = new EventType(GuideActivity.class.getName()).getUri();
        if(SettingService.getAppType()==9){
            Intent intent=MainActivity.createIntent(this,1);
            intent.putExtra("is_from_hobby_choice",true);
            startActivity(intent);
        }else{
            if (guideEventUri.equalsIgnoreCase(fromLocation)) {
                Intent intent=MainActivity.createIntent(this,1);
                intent.putExtra("is_from_hobby_choice",true);
                startActivity(intent);
            }
        }
        finishWithResult();
    }

    /**
     * Every record is tagged with this page's name. Params are serialised to JSON with Gson. If
     * params is null, or serialisation throws (the exception is printed), the record is returned
     * without action params.
     */
    private StatRecord buildStatEvent(ActionType target, String tag, Object params){
        StatRecord statRecord=StatRecord.getNewInstance();
        statRecord.setPage(AppPage.pian_hao_xuan_zhe.name());
        statRecord.setTarget(tag);
        statRecord.setAction(target.name());
        if(params!=null){
            try {
                statRecord.setActionParams(GsonUtil.getGson().toJson(params));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return statRecord;
    }
}
