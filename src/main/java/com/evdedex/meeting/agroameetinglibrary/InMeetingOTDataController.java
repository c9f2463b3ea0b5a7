/*
 * Exposes a grouped key/value store of custom fields. put and del change a single key inside the
 * group named by groupId, and getGroup returns that group's fields as a Gson JsonObject.
 * Registered observers are told through onReceiveMessage when new custom data arrives.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonObject;

import app.util.EventObserver;

/**
 * Values are written as Strings but read back inside a JsonObject. A caller reading one field must
 * take its JsonElement from the group object and convert it back to a string itself.
 */
public interface InMeetingOTDataController {

    /**
     * meeting custom message 回调
     */
    interface InMeetingOTDataControllerObserver extends EventObserver {
        /**
         * 收到底层 muc 消息时调用 。
         *
         * @param data 收到的的新自定义属性
         */
        void onReceiveMessage(JsonObject data);
    }

    /**
     * 添加观察者
     *
     * @param observer 回调通知
     */
    void addObserver(InMeetingOTDataControllerObserver observer);

    /**
     * 删除观察者
     *
     * @param observer 回调通知
     */
    void removeObserver(InMeetingOTDataControllerObserver observer);

    /**
     * 设置自定义字段属性值
     *
     * @param groupId   组ID
     * @param key       字段key
     * @param value     字段属性值
     */
    void put(String groupId, String key, String value);

    /**
     * 删除自定义字段属性值
     *
     * @param groupId   组ID
     * @param key       字段key
     */
    void del(String groupId, String key);

    /**
     * 获取自定义字段属性组
     *
     * @param groupId 组ID
     * @return 属性列表
     */
    JsonObject getGroup(String groupId);
}
