/*
 * The meeting's recording entry, as the meeting_info group holds it while recording.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMRecordingInfo {
}
