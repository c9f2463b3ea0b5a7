/*
 * Receives the RTC engine's event callbacks by overriding IRtcEngineEventHandler methods and fans
 * each one out to every registered RtcEventListener. Each override takes the shared lock, loops
 * over the listeners in list order, calls the matching listener method and then releases the lock.
 * Many overrides pass on only part of the engine's arguments, and several pass none, so for those
 * events listeners learn only that the event occurred.
 */
package selmedor;

import android.util.Log;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class RtcEventDispatcher extends IRtcEngineEventHandler {


    /**
     * Iterated only while lock is held; changing the list from another thread without taking lock
     * during a dispatch can make the for-each throw ConcurrentModificationException.
     */
    public ArrayList<RtcEventListener> listeners;
    public ReentrantLock               lock;

    public RtcEventDispatcher() {
        this.listeners = new ArrayList<>();
        this.lock = new ReentrantLock();
    }

    /**
     *  接入RTC
     *
     */
    public final void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // The elapsed time is dropped, so listeners get only the channel and the uid.
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onJoinChannel(channel, uid);
        }

        this.lock.unlock();
    }

    /**
     *  加载第一个视频帧
     *
     */
    public final void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // The uid, width and height of the decoded stream are not forwarded.
            rtcEventListener.onFirstVideoDecoded();
        }

        this.lock.unlock();
    }

    /**
     *  user 上线
     *
     */
    public final void onUserJoined(int uid, int elapsed) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onUserJoined(uid);
        }

        this.lock.unlock();
    }

    /**
     *  user 下线
     *
     */
    public final void onUserOffline(int uid, int reason) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // The offline reason is dropped, so listeners cannot tell why the user went offline.
            rtcEventListener.onUserOffline(uid);
        }

        this.lock.unlock();
    }

    public final void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // The four bitrate Log.d lines sit inside the loop, so they repeat once per listener
            // and are not written at all when no listener is registered.
            rtcEventListener.onRtcStats(stats);
            // 发送码率
            Log.d("质量检测","发送码率: "+stats.txKBitRate);
            // 接收码率
            Log.d("质量检测","接收码率: "+stats.rxKBitRate);
            // 接收音频码率
            Log.d("质量检测","音频接收码率: "+stats.rxAudioKBitRate);
            // 接收视频码率
            Log.d("质量检测","视频接收码率: "+stats.rxVideoKBitRate);
            Log.d("质量检测","-----------------------------");

        }

        this.lock.unlock();
    }

    /**
     *  网络质量
     *
     */
    public final void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // Only the report for uid 0 is forwarded; reports for any other uid reach no listener.
            if (uid == 0) {
                rtcEventListener.onNetworkQuality(uid, txQuality, rxQuality);
            }
        }

        this.lock.unlock();
    }

    public final void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // The stats object is not passed on, so listeners only learn that a report arrived.
            rtcEventListener.onRemoteVideoStats();
        }

        this.lock.unlock();
    }

    public final void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onRemoteAudioStats();
        }

        this.lock.unlock();
    }

    public final void onLastmileQuality(int quality) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // The quality value is dropped.
            rtcEventListener.onLastmileQuality();
        }

        this.lock.unlock();
    }

    /**
     *  智能探针
     *
     */
    public final void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // The probe result is not passed on.
            rtcEventListener.onLastmileProbeResult();
        }

        this.lock.unlock();
    }

    /**
     *  报告音量
     *
     */
    public final void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // totalVolume is dropped, so listeners get only the per-speaker array.
            rtcEventListener.onAudioVolumeIndication(speakers);
        }

        this.lock.unlock();
    }

    /**
     *  rtc错误
     *
     */
    public final void onError(int err) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onError(err);
        }

        this.lock.unlock();
    }

    /**
     *  音频 录制 路线变化
     *
     */
    public final void onAudioRouteChanged(int routing) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onAudioRouteChanged(routing);
        }

        this.lock.unlock();
    }

    /**
     *  本地视频的状态发生改变时，SDK 会触发此回调
     *
     */

    public final void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int reason) {
        // Uses the same lock as every other callback here, so these callbacks never deliver to
        // listeners at the same time.
        lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onLocalVideoStateChanged(source, state, reason);
        }

        this.lock.unlock();
    }

    /**
     *  远端视频状态改变回调
     *
     */

    public final void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            // elapsed is dropped, and the engine's reason arrives as the listener's third
            // argument.
            rtcEventListener.onRemoteVideoStateChanged(uid, state, reason);
        }

        this.lock.unlock();
    }

    /**
     *  视频订阅状态改变回调
     *
     */

    public final void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onVideoSubscribeStateChanged(channel, uid, oldState, newState, elapseSinceLastState);
        }

        lock.unlock();
    }

    /**
     * 本地音频状态发生改变回调
     *
     */
    public final void onLocalAudioStateChanged(int state, int error) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onLocalAudioStateChanged(state, error);
        }

        this.lock.unlock();
    }

    /**
     * 远端音频状态发生改变回调
     *
     */

    public final void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        this.lock.lock();
        for (RtcEventListener rtcEventListener : this.listeners) {
            rtcEventListener.onRemoteAudioStateChanged(uid, state, reason);
        }

        this.lock.unlock();
    }
}
