/*
 * Error codes passed as errcode to the AgoraMeetingDefine callbacks, where 0 means success.
 * AgoraMeetingEngine produces some of these itself in its state and parameter checks, while its
 * login paths forward the server's code unchanged. A caller can therefore receive values from this
 * table or other codes, and must not assume the table is complete.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingError {
  public  static final int AGORA_MEETING_ERROR_RTS_NOT_EXISTING = -1;
  public  static final int AGORA_MEETING_ERROR_PARSE = -2;
  public  static final int AGORA_MEETING_ERROR_USER_PERMISSION = -3;
  public  static final int AGORA_MEETING_ERROR_HOST_PERMISSION = -4;
  public  static final int AGORA_MEETING_ERROR_StatusNotDetermined = -6;
  public  static final int AGORA_MEETING_ERROR_StatusDenied = -7;




  public  static final int AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT = 10;
  public  static final int AGORA_MEETING_ERROR_NET_ALREADY_LOGIN = 10005;
  public  static final int AGORA_MEETING_ERROR_BAD_NETWORK = 404;

  public  static final int AGORA_MEETING_ERROR_SUCCESS = 0;
  /**
   * Values 2 to 5 are the codes AgoraMeetingEngine raises in its own initialize and login checks,
   * before any network call.
   */
  public  static final int AGORA_MEETING_ERROR_ALREADY_INIT = 2;
  public  static final int AGORA_MEETING_ERROR_ALREADY_LOGIN = 3;
  public  static final int AGORA_MEETING_ERROR_PARAM_EMPTY = 4;
  public  static final int AGORA_MEETING_ERROR_NONE_INIT = 5;



  public  static final int AGORA_MEETING_ERROR_MEETING_LOCKED = 3026;
  public  static final int AGORA_MEETING_ERROR_MEETING_EXIST = 3008;
  public  static final int AGORA_MEETING_ERROR_SCREEN_SHARING = 3015;
  public  static final int AGORA_MEETING_ERROR_MEETING_FINISHED = 20007;
  public  static final int AGORA_MEETING_ERROR_MEETING_UNFINISHED = 20025;


  public  static final int AGORA_MEETING_ERROR_SHARE_EXIST = -8;
  public  static final int AGORA_MEETING_ERROR_SHARE_NOT_EXIST = -9;

  public  static final int AGORA_MEETING_ERROR_SHARE_USER_PERMISSION = -10;

  public  static final int AGORA_MEETING_ERROR_CAMERA_STARTING = -11;


}
