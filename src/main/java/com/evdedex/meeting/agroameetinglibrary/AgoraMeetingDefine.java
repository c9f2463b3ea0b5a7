/*
 * Callback interfaces through which the library returns results. Each one carries an errcode and
 * an errmsg: AgoraMeetingEngine passes 0 on success, an AgoraMeetingError value for its own
 * checks, or the server's code unchanged after an HTTP call. The payload that follows differs by
 * interface.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonObject;

import java.util.List;

public class AgoraMeetingDefine {

    /**
     * Result-only callback, used by initialize, login and loginByToken.
     */
    public interface ActionCallback {
        /**
         * 回调方法
         * @param errcode 错误码， 失败请参考AgoraMeetingError
         * @param errmsg 错误信息
         */
        void onReceive(int errcode, String errmsg);
    }

    public interface InfoCallback {
        /**
         * 回调方法
         * @param errcode 错误码， 失败请参考AgoraMeetingError
         * @param errmsg 错误信息
         * @param params 详细信息
         */
        void onReceive(int errcode, String errmsg, JsonObject params);
    }

    /**
     * Same as InfoCallback, but the payload is a list of JSON objects instead of a single object.
     */
    public interface ListCallback {
        /**
         * 回调方法
         * @param errcode 错误码， 失败请参考AgoraMeetingError
         * @param errmsg 错误信息
         * @param params 详细信息
         */
        void onReceive(int errcode, String errmsg, List<JsonObject> params);
    }

    public interface UserSearchCallback {
        /**
         * 回调方法
         * @param errcode 错误码， 失败请参考AgoraMeetingError
         * @param errmsg 错误信息
         * @param params 详细信息
         */
        void onReceive(int errcode, String errmsg,  JsonObject params);
    }

    /**
     * Hands back the new meeting's id and password together with the result code.
     */
    public interface CreateCallback {
        /**
         * 回调方法
         * @param errcode 错误码， 失败请参考AgoraMeetingError
         * @param errmsg 错误信息
         * @param mid 会议Id
         */
        void onReceive(int errcode, String errmsg, String mid, String password);
    }

}
