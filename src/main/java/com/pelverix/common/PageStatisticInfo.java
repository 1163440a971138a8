/*
 * Turns one statistic event sent by a web page into a StatRecord for upload. The event carries
 * page name, source pages, parent page, action name, target and two parameter maps. Only
 * parentPage has a setter here, so the other fields must be filled from outside. toStatRecord
 * checks them before copying them into a new record.
 */
package com.pelverix.common;

import java.util.List;
import java.util.Map;

import common.StringUtil;
import tracking.ActionType;
import tracking.StatRecord;

/**
 * 网页给出的一条统计（JSON）：页面、来源页面、父页面、动作（ActionType 的名称）与目标，以及页面与动作的参数
 */
public class PageStatisticInfo {

    /**
     * Name of the page the event belongs to; toStatRecord returns null when it is empty.
     */
    private String pageName;

    private List<String> pageFrom;

    private Map<String, Object> pageParams;

    private String parentPage;

    private String actionType;

    private String target;

    private Map<String, Object> actionParams;

    public String getPageName() {
        return pageName;
    }

    public List<String> getPageFrom() {
        return pageFrom;
    }

    public Map<String, Object> getPageParams() {
        return pageParams;
    }

    public String getParentPage() {
        return parentPage;
    }

    public void setParentPage(String parentPage) {
        this.parentPage = parentPage;
    }

    public String getActionType() {
        return actionType;
    }

    public String getTarget() {
        return target;
    }

    public Map<String, Object> getActionParams() {
        return actionParams;
    }

    /**
     * @return 上报记录；页面、目标为空或动作不是 ActionType 的名称时为 null
     */
    public StatRecord toStatRecord() {
        // Returns null rather than a partial record. pageName and target must be non-empty, and
        // actionType must match an ActionType name ignoring case, so "VIEW" passes because
        // ActionType.view exists.
        if (StringUtil.isEmpty(pageName) || StringUtil.isEmpty(target) || !isActionType(actionType)) {
            return null;
        }
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(pageName);
        record.setParentPage(parentPage);
        // Lower-cased so "VIEW", "View" and "view" are all stored the same way.
        record.setAction(actionType.toLowerCase());
        record.setTarget(target);
        record.addParamForPage(pageParams);
        // Action parameters are added only when the page sent some.
        if (actionParams != null) {
            record.addParamForAction(actionParams);
        }
        return record;
    }

    /**
     * Rejects null or empty names first, then scans every ActionType constant comparing names
     * without regard to case.
     */
    private static boolean isActionType(String name) {
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        for (ActionType t : ActionType.values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
