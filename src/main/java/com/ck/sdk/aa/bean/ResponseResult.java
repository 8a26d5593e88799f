/*
 * Models the ad API reply: result code and message, ad resources, user and session.
 */
package com.ck.sdk.aa.bean;

import java.util.ArrayList;

// 字段名即服务器JSON的键名，由Gson按名称解析
public class ResponseResult {
    public Result result;
    /**
     * Gson builds this class through its no-arg constructor, so a reply without this key keeps the
     * empty list.
     */
    public ArrayList<Resource> resource = new ArrayList<>();
    public Resource user;
    public Session session;

    public static class Result {
        public int a;//结果码
        public String b;//结果信息
    }

    public static class Resource {
        public String b;//广告资源ID
        public String d;
        public String f;//广告资源地址
        public String g;//点击链接
        public String h;//资源类型，如 html
        public String i;
    }

    public static class Session {
        public String a;
        public String b;

    }
}
