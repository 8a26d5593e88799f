package com.ck.sdk.aa.database.event;

import com.ck.sdk.aa.bean.CkEventBean;

import org.json.JSONArray;

/**
 * 对上报数据的数据库
 */

public interface CkEventBeanDao {

    /**
     * 获取全部的事件
     */
    JSONArray findAllEvents();

    /**
     * 按数量查找
     * @param count
     * @return
     */
    JSONArray findEventsByCount(int count);

    /**
     * 获取一周前的事件数量
     *
     * @return
     */
    int finEventCountByTime();

    /**
     * 清空全部的事件
     */
    void delAllCkEvent();

    /**
     * 按数量删除最早的事件
     */

    void delEventByCount(int count);

    /**
     * 删除过期的事件
     */
    int delOldEvent();

    /**
     * 新增事件
     *
     * @param ckEventBean
     */
    void addCkEvent(CkEventBean ckEventBean);
}
