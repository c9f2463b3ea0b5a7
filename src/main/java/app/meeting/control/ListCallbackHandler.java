/*
 * Converts the "meetings" array into a list of JsonObjects, each re-parsed from its string form.
 * The caller always gets a non-null list; it is empty when the code is nonzero, so an error and an
 * empty result differ only in the code. On code 0, "meetings" must exist and hold objects.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.agora.ResponseCallback;

// 查询会议列表回调处理
public final class ListCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.ListCallback callback;  // 查询会议列表回调

    public ListCallbackHandler(AgoraMeetingDefine.ListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        ArrayList<JsonObject> tempData = new ArrayList<>();
        if (0 == code) {
            JsonArray meetings = data.getAsJsonArray("meetings");
            for (int i = 0; i < meetings.size(); i++) {
                tempData.add(new Gson().fromJson(meetings.get(i).toString(), JsonObject.class));
            }
        }
        if (null != callback) callback.onReceive(code, message, tempData);
    }
}
