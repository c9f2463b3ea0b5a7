/*
 * Defines meeting chat. The local side calls sendTextMessage, deleteMessage or resendMessage, and
 * registered InMeetingChatObserver instances hear of added, updated and withdrawn messages as
 * AMChatMessageInfo objects. getAllChatMessage returns the current message list.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import app.util.EventObserver;

import java.util.List;

/**
 * deleteMessage addresses a message by its id, while resendMessage takes the text again. A resend
 * is therefore keyed by content, not by the id of the message being retried.
 */
public interface InMeetingChatController {
    /**
     * Every callback hands over the whole message entity, not just an id, so an observer can
     * update its own list from the object alone.
     */
    interface InMeetingChatObserver extends EventObserver {
        /**
         * 接收到新的聊天消息
         *
         * @param message 聊天消息实体
         */
        void onAddChatMessage(AMChatMessageInfo message);

        /**
         * 更新聊天列表消息
         *
         * @param message 聊天消息实体
         */
        void onUpdateChatMessage(AMChatMessageInfo message);

        /**
         * 撤回聊天消息
         *
         * @param message 聊天消息实体
         */
        void onDeleteChatMessage(AMChatMessageInfo message);
    }

    /**
     * 添加聊天侦听器
     *
     * @param observer 侦听器
     */
    void addObserver(InMeetingChatObserver observer);

    /**
     * 删除聊天侦听器
     *
     * @param observer 侦听器
     */
    void removeObserver(InMeetingChatObserver observer);

    /**
     * 发送文本聊天消息
     *
     * @param text 发送的文本聊天消息
     */
    void sendTextMessage(String text);

    /**
     * 删除聊天消息
     *
     * @param id 删除的聊天消息ID
     */
    void deleteMessage(String id);

    /**
     * 重发聊天消息
     *
     * @param text 文本聊天消息
     */
    void resendMessage(String text);

    /**
     * 获取聊天消息列表
     */
    List<AMChatMessageInfo> getAllChatMessage();
}
