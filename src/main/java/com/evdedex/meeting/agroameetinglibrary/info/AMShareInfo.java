/*
 * Holds the details of one share: who shares, whether it is a whiteboard or a screen share, the
 * window, its pixel size and the source platform. Each String getter returns "" in place of null,
 * so callers never get null text, even when a setter was given null.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMShareInfo {

    /**
     * 共享类型 白板
     */
    public final static String TYPE_WHITEBOARD = "whiteboard";
    /**
     * 共享类型 屏幕
     */
    public final static String TYPE_SCREEN = "screen";

    private String userid;
    private String type;
    private String name;
    private String windowid;
    /**
     * Width and height start at 0 until they are set, and no range check is made, so negative
     * values pass through unchanged.
     */
    private int    width  = 0;
    private int    height = 0;
    /**
     * Defaults to "android"; setting it to null makes getSource return "" rather than restoring
     * this default.
     */
    private String source = "android";

    public String getUserid() {
        return userid == null ? "" : userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWindowid() {
        return windowid == null ? "" : windowid;
    }

    public void setWindowid(String windowid) {
        this.windowid = windowid;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getSource() {
        return source == null ? "" : source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
