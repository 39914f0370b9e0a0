/*
 * Assigns an integer type code to each kind of message and sorts those codes into coarse
 * categories. Group maps a code to one of five labels, "control", "group", "direct", "dms" or
 * "others", through a single switch, and subGroup returns the code itself as decimal text, so a
 * caller can pair a coarse label with the exact type. Codes are kept in separate blocks: negative
 * values, small positives, then runs starting at 100, 300, 600, 700, 5000 and 5500. The class also
 * holds three one-character markers and the key and values for request results.
 */
package com.adventnet.wms.common;

public class WMSTypes {
	/**
	 * Negative codes are neither contiguous nor in order: -1 to -17 appear mixed, -13 is
	 * unassigned, PS_STRM_ACK is -20 and SERVER_PING_MSG is -110, so a new negative code must be
	 * checked against every line, not the last one.
	 */
	public final static int WM_INVALID_TOKEN = -17;
	public final static int PS_REG_ACK       = -16;
	public final static int PS_STRM_ACK      = -20;
	public final static int CT_MOBILEAPP_PNSREGISTER = -15;
	public final static int CT_MOBILEAPP_DISABLE  = -14;  //For CliQ to disable/remove stream or user temporarily
	public final static int WM_DISABLE       = -5;             //For disabling the client temporarily
	public final static int WM_SERVER_UP     = -3;
	public final static int WM_NFY_LOGOUT    = -2;
	public final static int WM_RECONNECT     = -1;
	public final static int WM_CONN_UP           = -4;
	public final static int WM_CLOSE_STREAM      = -6;
	public final static int WM_SERVICE_MSG       = -7;
	public final static int WM_SYSINFO_MSG       = -10;
	public final static int WM_ACK_ATTACH    = -8;
	public final static int WM_ACK_DETACH    = -9;    
	public final static int SERVER_PING_MSG    = -110;    
	/**
	 * WM_WS_RECONNECT and WM_WS_DISCONNECT share the value -11, so no code can tell them apart by
	 * value, and Group, which lists only WM_WS_RECONNECT, returns control for both.
	 */
	public final static int WM_WS_RECONNECT      = -11; //-n - Nimbus MSG
	public final static int WM_WS_DISCONNECT     = -11; //-n - Nimbus MSG
	public final static int WM_INVALID_AUTH_PARAMS = -12;    
    /**
     * Positive codes start at 0 with WM_ACK_CONNECT, so a type field left at its default of 0
     * reads as that type.
     */
    public final static int WM_ACK_CONNECT   = 0;
    public final static int WM_INFO          = 1;
    public final static int WM_CUSTOM        = 2;
    public final static int WM_LOGOUT        = 3;
    public final static int WM_CROSSPRODUCT  = 4;
    public final static int WM_GAMEMSG       = 5;
    public final static int WM_PRESENCE      = 6;
    /**
     * Chat codes begin at 10; 7 to 9 are unassigned.
     */
    public final static int CT_JOIN          = 10;  //@see TmsJoin
    public final static int CT_QUIT          = 11;  //TmsQuit
    public final static int CT_TXT_MSG       = 12;
    public final static int CT_NFY_USERSTATUS= 13; 
    public final static int CT_NFY_USERADD   = 14; 
    public final static int CT_NFY_USERDELETE= 15; 
    public final static int CT_INF_MSG       = 16;   //@see TmsCustomMsg    
    public final static int CT_GUEST_DENIED  = 17; //TmsGuestDenied
    public final static int CT_NFY_GUESTACCESS  = 18;
    public final static int CT_NFY_SETTITLE  = 19;
    public final static int CT_ATT_MSG       = 20; //@see TmsAttachMsg
    public final static int WM_NFY_COLLABADD       = 21; //@see TmsNfyCollabAdd
    public final static int WM_NFY_COLLABDELETE    = 22; //@see TmsNfyCollabDelete
    public final static int WM_NFY_STATUS          = 23; //@see TmsNfyStatus
    public final static int WM_NFY_CSTATUSCHANGE   = 24; //@see TmsNfyCStatusChange
    public final static int WM_NFY_USERIMGCHANGE   = 25; //@see TmsNfyUserImgChange
    public final static int CT_MEET_MSG = 26;           //@see TmsMeetMsg
    public final static int CONTACT_INFO = 27;          //@see TmsContactInfo(optional cardinality
    public final static int CT_CLOSE_WIN  = 28;         //@see TmsCloseWin
    public final static int WM_AV_MSG     = 29;         //@see TmsAVMsg
    public final static int CT_TWEET_MSG     = 30;      //@see TmsTweetMsg
    public final static int TP_ADD_BOOK      = 31;      //@see TmsAddToAddressBook
    public final static int WM_CLEAR_NOTI    = 32;      //@see TmsClearNoti
    public final static int WM_ACTIVE_CHATS  = 33;      //@see TmsActiveChat
    public final static int WM_CLEAR_ACTIVE_CHATS  = 34;//@see TmsClearActiveChat
    public static final int CT_LEAVE_SUPPORT_MSG = 35;
    public final static int CT_NFY_SKIPTRANS = 36;                 /* Transcript partially written */
    
    public final static int WM_USER_LANG_CHANGE = 37 ;  //TmsUserLangChange
    public final static int WM_SYSTEM_MSG     = 38      ;   //TmsSystemMsg
	public static final int WM_FEED_ACC_SUB  = 39;      /* @see TmsFeedAccSub */
	public static final int WM_FEED_SUB  = 40;      /* @see TmsFeedSub */
	public static final int WM_S2S_FEED  = 41;      /* @see TmsS2SFeed */
	public static final int WMS_CONTINUE_CHAT_INFO = 42; //@see TmsContinueChatInfo
	public static final int WM_ACS_MSG		  = 43;      //@see TmsAcsMsg
	public static final int WM_MEETING_INFO    = 44;     //@see TmsMeetingInfo
	public static final int WM_DNAME_UPDATE   = 45;      //@see TmsDNameUpdate
	public static final int WM_TICKET_MSG     = 46;      //@see TmsTicketMsg    
	public static final int CT_NFY_HISTORY    = 47;      //@see CtNfyHistory    
	public static final int CT_UPD_CHATINFO   = 48;      //@see CtUpdChatInfo
	public static final int CT_SESS_ATTACHED  = 49;       //@link CtSessAttached
	public static final int WM_ACTIVE_CHATS_INFO      = 50;      //WmsActiveChatsInfo
	public final static int WM_NFY_SHOWSTATUS          = 51; //@see WmsNfyShowStatus
	public final static int MODIFIED_CONTACTS = 52; //@see WmsModifiedContacts
	public final static int CONTACT_CHECKSUM  = 53; //@see WmsContactChecksum
	public final static int WM_NFY_OWNSTATUS    = 54; //WmsNfyOwnStatus
	public static final int WM_PNS_STOPPED    = 55;
	public final static int LB_WM_NFY_STATUS   = 56; //@see WmsNfyStatus       
	public final static int CT_NFY_MOBILEUC   = 57;   //@see CtNfyMobileUc    
	public final static int CT_NFY_MUTECHAT   = 58;   //@see CtNfyMuteChat    
	public final static int WM_WEBRTC_MSG     = 59;
	public final static int CT_BOT_LIST       = 60;
	public final static int CT_BOT_MSG        = 61;
	public final static int WM_ZTI_CROSSPRODUCT= 62;
	public final static int CT_MSG_DELETE     = 63;
	public final static int CT_MSG_EDIT       = 64;
	public final static int CT_MSG_EDIT_APPEND= 65;
	public final static int CT_SYSTEM_EDIT    = 66;
	/**
	 * 67 to 69, 74 to 79, 81 to 89 and 92 to 99 are unassigned, so a value taken from those gaps
	 * equals nothing in this class.
	 */
	public final static int CT_MSG_ADDL       = 70;
	public final static int CT_MSG_READ       = 71;
	public static final int WM_MSG_REACTIONS = 72; //@see WmsMsgReactions
	public static final int WM_MSG_REACTION_SENDER = 73; //@see WmsMsgReactionSender
	public static final int CT_CFG_CHANGE            = 80; //@see CtCfgChange
	public final static int WM_NFY_USER_META_CHANGE = 90;
	public final static int WM_NFY_USER_META        = 91;
    /**
     * The 100 block leaves 101 and 107 unassigned.
     */
    public final static int CT_GUEST_REQ            = 100; //@see TmsGuestReq
    public final static int CT_NFY_APPROVAL         = 102; //@see TmsNfyApproval
    public final static int NFY_GUEST_LINK          = 103; //@see TmsNfyGuestLink
    public final static int NFY_USER_TYPING         = 104; //@see TmsUserTyping
    public final static int NFY_USER_IDLE           = 105; //@see TmsUserTyping
    public final static int NFY_REQ_CSUPPORT        = 106; //@see TmsReqCSupport
    public final static int NFY_ACC_CSUPPORT        = 108; //@see TmsNfyApproval
    public final static int NFY_QIT_CSUPPORT        = 109; //@see TmsNfyApproval
    public final static int NFY_USER_ENTERED        = 110; //@see TmsNfyOnKnock
    public final static int NFY_USER_BUZZ        	= 111; //@see TmsNfyUserBuzz
    public final static int CT_NFY_MSG              = 112; //@see CtNfyMsg
    public final static int CT_END_CSUPPORT         = 113; //@See CtEndCSupport
    public final static int NFY_LS_OPERATIONS       = 114; //@see TmsNfyLSOperation
    public final static int NFY_PUSH_MSG            = 115; 
    public final static int NFY_BADGE_MSG           = 200; 
    /**
     * Mail push codes take 300 to 309 as one unbroken block.
     */
    public final static int MP_LOGIN                = 300; //@see MailPushMsg
	public final static int MP_LOGOUT               = 301; //@see MailPushMsg
	public final static int MP_RELOGIN              = 302; //@see MailPushMsg
	public final static int MP_PRESENCE             = 303; //@see MailPushMsg
	public final static int MP_CONTACT_UPDATE       = 304; //@see MailPushMsg
	public final static int MP_CONTACT_INF_UPDATE   = 305; //@see MailPushNotify
	public final static int MP_SERVER_DOWN          = 306;
	public final static int MP_ADDBOOK              = 307; //@see MailPushNotify
	public final static int MP_CONTACT_ZOHOSTATUS   = 308; //@see MailPushMsg
	public final static int MP_LOGIN_CAPTCHA        = 309; //@see MailPushMsg
	public final static int NFY_REBUILD_SESSION     = 400; //@see TmsNfyRebuild
	public final static int WM_RMAPI_MSG            = 501; //@see TmsRMAPIMsg
	/**
	 * 600 to 603 form one block; the DMS codes below step by 10 from 650 to 670.
	 */
	public final static int WM_ZTI_MSG              = 600; //@see TmsZtiCSupport    
	public final static int WM_ZTI_FAIL_MSG         = 601; //@see TmsZtiFailMsg    
	public final static int WM_ZTI_RELOAD_EXTN      = 602; //@see TmsZtiReloadExtn    
	public final static int WM_ZTI_DISABLE          = 603; //@see TmsZtiDisable    
	public final static int WM_DMS_MSG              = 650;  // @see TmsDmsMsg    
	public final static int DMS_DOS_BLOCK           = 660;   // @see TmsDmsDosBlock    
	public final static int DMS_SERVICE_DOWN        = 670;   // @see TmsDmsServiceDown    
	public final static int WM_GRP_MSG              = 700;  // @see WmsGrpMsg    
	public final static int WM_GRP_PRESENCE         = 701;  // @see WmsGrpMsg    
	public static final int WM_GRP_ACCEPT       = 702;  // @see WmsGrpMsg.
	public final static int WM_GRP_TOUCH_MSG        = 703;  // @see WmsGrpMsg    
	public final static int NFY_PRESDISABLED            = 704;  // @see WMSNfyAlert
	public static final int WM_PUBSUB = 800;
	
	/**
	 * Audio and video codes use 5000 to 5015 without gaps, then 5025 and 5026; 5016 to 5024 are
	 * unassigned.
	 */
	public final static int CLIQ_AV_MSG           = 5000;  // @see CliQAVMsg    
	public static final int SSRC_USER_INFO                = 5001; //@see CliQSsrcUserInfo
	public static final int UPSTREAM_DEGRADE              = 5002; //@see AudioVideoDegrade
	public static final int DOWNSTREAM_DEGRADE            = 5003; //@see AudioVideoDegrade
	public static final int USER_AUDIO_MUTE               = 5004; //@see AudioVideoMute
	public static final int USER_VIDEO_MUTE               = 5005; //@see AudioVideoMute
	public static final int USER_LIVE_IMAGE               = 5006; //@see AudioVideoMute
	public static final int UNIFIED_ACTIVE_SPEAKERS       = 5007; 
	public static final int ACTIVEUSER_SOLO_OR_INTERACTIVE= 5008; 
	public static final int EVICT_LEASTACTIVE_HANDRAISEPARTICIPANT= 5009;
	public static final int SWITCHTOSILENT= 5010;
	public static final int CLIENTREACTIONS= 5011;
	public static final int VIDEOSTREAMIDLIST= 5012;
	public static final int NOTIFY_RESOLUTION_CHANGE = 5013;
	public static final int FOCUSSPEAKER_MUTE_STATUS = 5014;
	public static final int SILENTSPEAKER_MUTE_STATUS = 5015;
	
	public static final int GRID_PAGE_STREAMID_INFO = 5025;
	public static final int GRID_SHOWVIDEO_USER_INFO = 5026;
	
	public final static int CLIENT_TO_AMS        	  = 5500;
	public final static int CLIENT_TO_CLIENT          = 5501;
	public final static int CLIENT_TO_TURN            = 5502;
	public final static int CLIENT_TO_MEDIA           = 5503;
	
	/**
	 * Three distinct one-character strings, so any one can be recognised by its first character
	 * alone.
	 */
	public final static String NOP           = "-";
	public final static String HOLD          = ".";
	public final static String RESUME        = ",";

	/**
	 * A request outcome is stored under the key "rscode" with 1 for success and 0 for failure, so
	 * an int left at its default reads as failure.
	 */
	public final static String WS_REQ_RESULT_KEY = "rscode";
	public final static int WS_REQ_SUCCESS = 1;
	public final static int WS_REQ_FAILURE = 0;

	public final static int WS_REQ_RESULT_KEY_LEN = 33;
    
	/**
	 * Maps a type code to a coarse label through one switch; codes not listed fall to others. For
	 * example Group(12) is group, Group(27) is direct, Group(650) is dms, Group(-4) is others
	 * because WM_CONN_UP is not listed, and Group(5000) is others. It never returns null. A new
	 * case needs a value not already listed, since duplicate case values do not compile.
	 */
	public static String Group(int mtype)
	{
	    switch(mtype)
	    {
	    // Control covers most negative codes plus a few positive ones; of the negatives only
	    // WM_CONN_UP (-4) and SERVER_PING_MSG (-110) are missing, so those two return others.
	    case WMSTypes.PS_STRM_ACK:
	    case WMSTypes.WM_INVALID_TOKEN:
	    case WMSTypes.PS_REG_ACK:
	    case WMSTypes.CT_MOBILEAPP_PNSREGISTER:
	    case WMSTypes.CT_MOBILEAPP_DISABLE:
	    case WMSTypes.WM_INVALID_AUTH_PARAMS:
	    case WMSTypes.WM_WS_RECONNECT:
	    case WMSTypes.WM_SYSINFO_MSG:
	    case WMSTypes.WM_ACK_DETACH:
	    case WMSTypes.WM_ACK_ATTACH:
	    case WMSTypes.WM_SERVICE_MSG:
	    case WMSTypes.WM_CLOSE_STREAM:
	    case WMSTypes.WM_DISABLE:
	    case WMSTypes.WM_SERVER_UP:
	    case WMSTypes.WM_NFY_LOGOUT:
	    case WMSTypes.WM_RECONNECT:
	    // WM_ACK_CONNECT is 0, so a zero code is classed as control.
	    case WMSTypes.WM_ACK_CONNECT:
	    case WMSTypes.CT_CLOSE_WIN:
	    case WMSTypes.WM_CLEAR_NOTI:
	    case WMSTypes.WM_USER_LANG_CHANGE:
	    case WMSTypes.WM_TICKET_MSG:
	    case WMSTypes.WM_ACTIVE_CHATS_INFO:
	    case WMSTypes.WM_NFY_OWNSTATUS:
	    case WMSTypes.CT_NFY_MUTECHAT:
		return "control";

	    // CT_JOIN (10) and CT_QUIT (11) are not in this list and return others, though the codes
	    // around them return group.
	    case WMSTypes.CT_TXT_MSG:
	    case WMSTypes.CT_NFY_USERSTATUS:
	    case WMSTypes.CT_NFY_USERADD:
	    case WMSTypes.CT_NFY_USERDELETE:
	    case WMSTypes.CT_INF_MSG:
	    case WMSTypes.CT_NFY_SETTITLE:
	    case WMSTypes.CT_ATT_MSG:
	    case WMSTypes.WM_NFY_STATUS:
	    case WMSTypes.WM_AV_MSG:
	    case WMSTypes.CT_NFY_HISTORY:
	    case WMSTypes.NFY_USER_TYPING:
	    case WMSTypes.NFY_USER_IDLE: 
	    case WMSTypes.NFY_REQ_CSUPPORT:
	    case WMSTypes.NFY_ACC_CSUPPORT:
	    case WMSTypes.NFY_QIT_CSUPPORT:
	    case WMSTypes.NFY_USER_ENTERED:    
		return "group";

	    // Nine codes map to direct, among them CT_NFY_APPROVAL (102) but not NFY_GUEST_LINK (103).
	    case WMSTypes.WM_NFY_COLLABADD:
	    case WMSTypes.WM_NFY_COLLABDELETE:
	    case WMSTypes.WM_NFY_CSTATUSCHANGE:
	    case WMSTypes.CONTACT_INFO:         
	    case WMSTypes.WM_SYSTEM_MSG:         
	    case WMSTypes.CT_SESS_ATTACHED:
	    case WMSTypes.CT_BOT_LIST:
	    case WMSTypes.CT_BOT_MSG:
	    case WMSTypes.CT_NFY_APPROVAL:
		return "direct";

	    // Of the DMS codes only WM_DMS_MSG is listed; DMS_DOS_BLOCK (660) and DMS_SERVICE_DOWN
	    // (670) return others.
	    case WMSTypes.WM_ZTI_MSG:
	    case WMSTypes.WM_ZTI_FAIL_MSG:
	    case WMSTypes.WM_ZTI_RELOAD_EXTN:
	    case WMSTypes.WM_ZTI_DISABLE:
	    case WMSTypes.WM_DMS_MSG:
		return "dms";

	    // Catches every code not listed above, such as WM_INFO (1), CT_JOIN (10), every mail push
	    // code from 300 to 309 and every code from 5000 up.
	    default:
		return "others";
	    } 
	}

	/**
	 * Returns the code as decimal text through string concatenation, so 12 gives "12" and -110
	 * gives "-110"; unlike Group it keeps codes apart, except codes that share a value, such as
	 * the two -11 codes.
	 */
	public static String subGroup(int mtype)
	{
	    return mtype+"";
	}

}
