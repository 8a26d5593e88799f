/*
 * Holds one event row; addCkEvent stores every field except id.
 */
package com.ck.sdk.aa.bean;

/**
 * 统计事件bean
 */

public class CkEventBean {
     public String id;
     public String sid;
     public int sid_index;
     public long occur_time;
      public String event_data;


}
