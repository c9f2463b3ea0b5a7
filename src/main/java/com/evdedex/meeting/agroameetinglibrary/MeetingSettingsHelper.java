/*
 * Three stored boolean settings, for microphone, camera and speaker, each read with its isOpen
 * method and written with its setOpen method.
 */
package com.evdedex.meeting.agroameetinglibrary;

public interface MeetingSettingsHelper {
    boolean isOpenMicrophone();

    void setOpenMicrophone(boolean enable);

    boolean isOpenCamera();

    void setOpenCamera(boolean enable);

    boolean isOpenSpeaker();

    void setOpenSpeaker(boolean enable);
}
