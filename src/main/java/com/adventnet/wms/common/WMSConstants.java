/*
 * Gathers shared codes and string keys: operation outcomes, configuration bit flags, service and
 * chat types, connection and feed-subscription states, user status codes and texts, identity
 * markers, publish/subscribe authentication modes, storage names, mail operation, flag and folder
 * codes, report kinds and call event codes. Every member is static, so callers read them as
 * WMSConstants.NAME without an instance. Only the user status fields and getStatusMessage do work
 * at run time, by asking UserStatus for each code and text. The two nested classes just group
 * string keys.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.constants.UserStatus;

public class WMSConstants {
    
//Operations
    public final static int OP_ADDED = 1;
    public final static int OP_UPDATED = 2;
    public final static int OP_DELETED = 3;
    public final static int OP_SKIPED = 4;
    
//Config Constants    
    public final static int CFG_WRITE_TRANSCRIPT   = 0x01;
    public final static int CFG_ALL_CONNECTION     = 0x02;
    public final static int CFG_ALLOW_GUEST        = 0x04;
    public final static int CFG_MULTI_PROTOCOL     = 0x08;
    public final static int CFG_NFY_APP            = 0x10;
    public final static int CFG_MULTI_ROUTE        = 0x20;
    public final static int CFG_COLLECT_STATS      = 0x40;
    public final static int CFG_RESTRICT_PRESENCE  = 0x80;
    public final static int CFG_KEEP_ANNONUSER     = 0x100;
    public final static int CFG_CLOSED_CHAT        = 0x200;
    
    /**
     * Holds a header name rather than a value, so code that writes the header and code that reads
     * it must use this exact text, mixed case included.
     */
    public final static String BIN_TRANSCRIPT_HEADER_LASTMSGID = "X-TransLastMsgID";
    
    /**
     * A non-static inner class used only to group one key; its static final String has a constant
     * initializer, which Java allows in inner classes, so it is read as
     * WMSConstants.ChatConfig.CFG_CHAT_CLOSED with no WMSConstants object.
     */
    public class ChatConfig {
        public static final String CFG_CHAT_CLOSED    = "CHAT_CLOSED";
    } 
    
    /**
     * Header names here are all lowercase; HTTP matches header names without regard to case, but a
     * plain String comparison against these values is case-sensitive.
     */
    public class RequestHeader  {
        public static final String REQ_ORIGIN = "x-req-origin";
        public static final String CLUSTER_VERSION = "x-cluster-version";
        public static final String REQ_ORIGIN_SERVING_MODE =  "x-req-origin-servingmode";
    }
    
//Service types
    public final static int ST_ONLINE              = 1;
    public final static int ST_ANY                 = 2;
    public final static int ST_ONLYAPP             = 3;

//Connection States
    public final static int CON_UNAPRD           = -1;   //Not approved    
    public final static int CON_REJECT           = -2;   //User rejected the request in AM
    public final static int CON_REQACC           = -3;   //friend request accepted but not approved
    public final static int CON_DELETE           = -4;   //friend deleted but not approved
    public final static int CON_REMOVE           = -5;   //Deleted users are removed
    public final static int CON_NOCHAT           = -10;  //No chat button for the contact
    public final static int CON_PENDING          = -6;   //Friend request yet to acc/rej
    public final static int CON_ACCEPT           = 10;   //Friend request approved by user
    
//User status type
    public final static int INVISIBLE              = UserStatus.INVISIBLE.getScode();
    public final static int BUSY                   = UserStatus.BUSY.getScode();
    public final static int IDLE                   = UserStatus.IDLE.getScode();
    public final static int ONLINE                 = UserStatus.ONLINE.getScode();
    public final static int OFFLINE                = UserStatus.OFFLINE.getScode();
    public final static int ENGAGED                = UserStatus.ENGAGED.getScode();
    public final static int AWAY                   = UserStatus.AWAY.getScode();

    /**
     * Status texts are fetched once at class initialization and then reused; INVISIBLE has no
     * matching text field here, so its text is reached only through getStatusMessage(INVISIBLE).
     */
    public final static String ONLINE_CSTATUS      = UserStatus.ONLINE.getStatusMsg();
    public final static String OFFLINE_CSTATUS     = UserStatus.OFFLINE.getStatusMsg();
    public final static String BUSY_CSTATUS        = UserStatus.BUSY.getStatusMsg();
    public final static String IDLE_CSTATUS        = UserStatus.IDLE.getStatusMsg();
    public final static String ENGAGED_CSTATUS     = UserStatus.ENGAGED.getStatusMsg();
    public final static String AWAY_CSTATUS        = UserStatus.AWAY.getStatusMsg();

    /**
     * Builds a new UserStatus from the given code on every call and returns its message instead of
     * reusing the cached texts above; what an unlisted code yields is up to UserStatus.
     */
    public static String getStatusMessage(int scode) {
        return new UserStatus(scode).getStatusMsg();
    }    
    
    
//Message Identities
    public final static String ANNONUSER_IDTYPE    = "A";
    public final static String CHATSEQUENCE_IDTYPE = "C";
    public final static String FEED_IDTYPE = "F";
    public final static String SESSIONSEQUENCE_IDTYPE = "S";

    /**
     * Identity markers mix single symbols with multi-character prefixes such as "b-" and "RT_".
     * "ACSAPI" and "PNSAPI" both contain "API", so a contains check for API_IDENTITY matches all
     * three, while equals or startsWith on "API" matches only API_IDENTITY.
     */
    public final static String ANNONUSER_IDENTITY    = "$";
    public final static String MPUSER_IDENTITY       = "*";
    public final static String MPSYNCUSER_IDENTITY   = "#";
    public final static String DMS_USER_IDENTITY     = "^";
    public final static String BOT_USER_IDENTITY     = "b-";
    public final static String RTCP_USER_IDENTITY    = "RT_";
    public final static String API_IDENTITY          = "API";
    public final static String ACS_API_IDENTITY      = "ACSAPI";
    public final static String PNS_API_IDENTITY      = "PNSAPI";

//Chat Types    
    public final static int CT_NORMAL              = 1;
    public final static int CT_LIVE_CHAT           = 2;
    public final static int CT_SHOUT_BOX           = 3;
    public final static int CT_LIVE_SUPPORT        = 4;
    public final static int CT_ZOHOGROUP           = 5;
    public final static int CT_MULTIPROTOCOL       = 6;

//Feed Subs Status Type
    public static final int FEED_SUBS_PENDING       = 0;    //to acc/rej
    public static final int FEED_SUBS_APPROVED      = 1;
    public static final int FEED_SUBS_FAILED        = -1;
    
    /**
     * These scopes use 1 to 4 and the ticket modes below reuse 1 to 9, so both sets share the
     * values 1 to 4; a bare number only has meaning when the caller knows which set it belongs to.
     */
    public final static int WMS_PUBSUB_AUTH_ORG = 1;
    public final static int WMS_PUBSUB_AUTH_GROUP = 2;
    public final static int WMS_PUBSUB_AUTH_SERVICE = 3;
    public final static int WMS_PUBSUB_AUTH_CUSTOM = 4; 
    
    /**
     * From 4 on the modes come in threes with a plain, ORG and GROUP form: SST is 4, 5, 6 and
     * TOKENPAIR is 7, 8, 9, while the ticket modes put ORG at 1, GROUP at 2 and the plain ticket
     * at 3.
     */
    public final static int WMS_PUBSUB_AUTH_TICKET_ORG = 1;
    public final static int WMS_PUBSUB_AUTH_TICKET_GROUP = 2;
    public final static int WMS_PUBSUB_AUTH_TICKET = 3;
    public final static int WMS_PUBSUB_AUTH_SST = 4;
    public final static int WMS_PUBSUB_AUTH_SST_ORG = 5;
    public final static int WMS_PUBSUB_AUTH_SST_GROUP = 6;
    public final static int WMS_PUBSUB_AUTH_TOKENPAIR = 7;
    public final static int WMS_PUBSUB_AUTH_TOKENPAIR_ORG = 8;
    public final static int WMS_PUBSUB_AUTH_TOKENPAIR_GROUP = 9;
    
    public final static int PUBSUB_NOTIFY_ONCE = 1;
    public final static int PUBSUB_NOTIFY_RECURRING = 2;
    
    /**
     * The CF and RK suffixes in these constant names mark column family and row key names; each
     * value is matched as exact text, so its spelling and case are part of the contract.
     */
    public static final String WMSCASSANDRA_UNIQUE_CF = "WmsUniqueKey";
    public static final String WMSCASSANDRA_MPEVENTS_CF = "WmsMPEvents";
    public static final String WMSCASSANDRA_MPIMAPSYNCREF_CF = "IMAPSyncRef";
    public static final String WMSCASSANDRA_MPIMAP_LASTNOTIFIED_RK = "LastNotifiedUID";
    public static final String WMSCASSANDRA_MPIMAP_ARCHIVEFOLDERMODSEQ_RK = "ArchiveFolderModSeq";
    public static final String WMSCASSANDRA_MSS_ACCOUNTSDATACF = "MSSAccountsDataCF";
    public static final String WMSCASSANDRA_MSS_SERVERACCOUNTSCF = "MSServerAccountsCF";
    
    public static final String WMSCASSANDRA_HSS_ACCOUNTSDATACF = "HSSAccountsDataCF";
    public static final String WMSCASSANDRA_HSS_SERVERACCOUNTSCF = "HSServerAccountsCF";
    
    /* Mailpush SUBS server specific constants */
    public static final String WMSCASSANDRA_MPS_ACCOUNTSDATACF = "MPSAccountsDataCF";
    public static final String WMSCASSANDRA_MPS_SERVERACCOUNTSCF = "MPServerAccountsCF";
    public static final String WMSCASSANDRA_MPS_REFERENCECF = "MPSReferenceCF";
    public static final String WMSCASSANDRA_ZCA_REFERENCECF = "ZCAReferenceCF";
    /* Mailpush specific constants End */
    
    /* Mailpush MANAGER specific constants */
    public static final String WMSCASSANDRA_MPM_ACCOUNTSDATACF = "MPMAccountsDataCF";
    public static final String WMSCASSANDRA_MPM_SERVERACCOUNTSCF = "MPMServerAccountsCF";
    /* Mailpush MANAGER specific constants End */
    
    /* ACCOUNT DATA constants  */
    public static final String ACCOUNT_INACTIVE = "INACTIVE";
    
    /**
     * Operation codes 1 to 37 form one unbroken run, with SESSION_RELOGIN at 27 inside it, so a
     * new operation would take 38. From 1 to 16 each odd code is followed by its MULTI_FOLDER
     * form, as MPMAIL_MARK_READ 11 and MPMAIL_MULTI_FOLDER_MARK_READ 12.
     */
    public static final int MPMAIL_SEARCH_MAIL_RANGE_FLAG = 1;
    public static final int MPMAIL_MULTI_FOLDER_SEARCH_MAIL_RANGE_FLAG = 2;
    public static final int MPMAIL_SEARCH_MAIL_LIST_FLAG = 3;
    public static final int MPMAIL_MULTI_FOLDER_SEARCH_MAIL_LIST_FLAG = 4;
    public static final int MPMAIL_FETCH_MAIL_HEADER_SINCE = 5;
    public static final int MPMAIL_MULTI_FOLDER_FETCH_MAIL_HEADER_SINCE = 6;
    public static final int MPMAIL_FETCH_MAIL_HEADER_RANGE = 7;
    public static final int MPMAIL_MULTI_FOLDER_FETCH_MAIL_HEADER_RANGE = 8;
    public static final int MPMAIL_FETCH_MAIL_HEADER_LIST = 9;
    public static final int MPMAIL_MULTI_FOLDER_FETCH_MAIL_HEADER_LIST = 10;
    public static final int MPMAIL_MARK_READ = 11;
    public static final int MPMAIL_MULTI_FOLDER_MARK_READ = 12;
    public static final int MPMAIL_MARK_UNREAD = 13;
    public static final int MPMAIL_MULTI_FOLDER_MARK_UNREAD = 14;
    public static final int MPMAIL_DELETE_MAIL = 15;
    public static final int MPMAIL_MULTI_FOLDER_DELETE_MAIL = 16;
    public static final int MPMAIL_FETCH_MAIL_BODY = 17;
    public static final int MPMAIL_FETCH_MAIL_ATTACHMENT = 18;
    public static final int MPMAIL_FETCH_MAIL_HTML = 19;
    public static final int MPMAIL_SEARCH = 20;
    public static final int MPMAIL_MOVEMAIL = 21;
    public static final int MPMAIL_APPEND = 22;
    public static final int MPMAIL_FETCH_FOLDER_NAME = 23;
    public static final int MPMAIL_FETCH_MAIL_BODY_LIST = 24;
    public static final int MPMAIL_FETCH_LATESTMAILS = 25;
    public static final int MPMAIL_UIDNEXT = 26;
    public static final int SESSION_RELOGIN = 27;
    public static final int MPMAIL_SEQ_SEARCH_RECENT = 28;
    public static final int MPMAIL_SEQ_SEARCH_FIRST = 29;
    public static final int MPMAIL_FOLDER_INFO = 30;
    public static final int MPMAIL_ALL_FOLDER_INFO = 31;
    public static final int MPMAIL_FOLDER_LIST = 32;
    public static final int MPMAIL_KAFKA_INFO = 33;
    public static final int MPMAIL_FETCH_MAIL_HTML_LIST = 34;
    public static final int MPMAIL_RESYNC_FOLDER = 35;
    public static final int MPMAIL_FETCH_MAIL_BODY_PART = 36;
    public static final int MPMAIL_CONTENT_QUERY_INFO = 37;
    /**
     * These two update codes sit at 500 and 501, outside 1 to 37, so they never equal an operation
     * code.
     */
    public static final int KAFKANOTIFICATION_UPDATE = 500;
    public static final int ARCHIVENOTIFICATION_UPDATE = 501;
    
    /**
     * Flag codes 1 to 3 repeat the numbers of the first operation codes, so a flag and an
     * operation are told apart only by where the value is used.
     */
    public static final int MPMAIL_FLAG_READ = 1;
    public static final int MPMAIL_FLAG_UNREAD = 2;
    public static final int MPMAIL_FLAG_DELETED = 3;
    
    public static final int MPMAIL_FOLDER_TYPE_TRASH = 101;
    public static final int MPMAIL_FOLDER_TYPE_SPAM = 102;
    public static final int MPMAIL_FOLDER_TYPE_SENT = 103;
    public static final int MPMAIL_FOLDER_TYPE_JUNK = 104;
    public static final int MPMAIL_FOLDER_TYPE_DRAFTS = 105;
    public static final int MPMAIL_FOLDER_TYPE_BULK = 106;
    public static final int MPMAIL_FOLDER_TYPE_ARCHIVE = 107;
    
    public static final int RELOGIN_SESSIONTYPE_EXTERNAL = 1;
    public static final int RELOGIN_SESSIONTYPE_INTERNAL = 2;
    public static final int RELOGIN_SESSIONTYPE_TIMER = 3;
    
    /**
     * Max chunk length passed for up gradation of transcripts
     */
    public static final long PEX_TRANSCRIPT_CHUNK_LENGTH = 10L;
//Constants
    public final static String MENTIONTYPES_USER      = "1";
    /**
     * Mention types are digit strings "1" to "5", not ints, so they must be compared with equals;
     * the int 2 and the string "2" never match.
     */
    public final static String MENTIONTYPES_ORG_GROUP = "2";
    public final static String MENTIONTYPES_ORG_CHANNEL = "3";
    public final static String MENTIONTYPES_BOTS      = "4";
    public final static String MENTIONTYPES_SPECIAL   = "5";
    
    
    /**
     * Plain is 0, so an int left at its default of 0 equals NIOTCP_CONNECTION_PLAIN.
     */
    public final static int NIOTCP_CONNECTION_PLAIN = 0;
    public final static int NIOTCP_CONNECTION_TLS   = 1;
    public final static int NIOTCP_CONNECTION_SSL   = 2;

    
    //NOTIFICATION REPORTS
    public final static int LOGIN_FAILURE_REPORT = 1;
    public final static int SYNC_REPORT = 2;
    public final static int FOLDER_REPORT = 3;
    public final static int SSL_EXCEPTIONS = 4;
    public final static int RECENT_LOGIN = 5;
    public final static int DOMAIN_CONNECTION = 6;
    public final static int CONNECTION_REPORT = 7;
    public final static int SESSION_REPORT = 8;
    public final static int ACCOUNT_DATA = 9;
    public final static int NOTIFICATION_REPORT = 10;
    public final static int SESSION_RESTORE_REPORT = 11;
    
    
    /**
     * MSS_ALL_EVENTS is its own value "ALL", not a combination of the other three event names.
     */
    public static final String MSS_CREATE_EVENT = "CREATE";
    public static final String MSS_UPDATE_EVENT = "UPDATE";
    public static final String MSS_DELETE_EVENT = "DELETE";
    public static final String MSS_ALL_EVENTS = "ALL";
    
    public static final int MPS_NUMBER_NOT_REGISTERED = 100;
    public static final int MPS_LOGIN_FAILURE = 101;
    public static final int MPS_SESSION_NOT_EXIST = 102;
    public static final int MPS_CONTACT_NOT_EXIST = 103;
    public static final int MPS_MESSAGE_DELIVERED = 104;
    public static final int MPS_MESSAGE_FAILURE = 105;
    
    public static final int MPMAIL_QUERY_WS_RESPONSE = 0;
    public static final int MPMAIL_QUERY_KAFKA_RESPONSE = 1;
    
    /**
     * Call events run 1 to 4 for P2P and continue 5 to 8 for broadcast, so the two sets never
     * share a value; within each set start comes before end.
     */
    public static final int P2P_AUDIO_START = 1;
    public static final int P2P_VIDEO_START = 2;
    public static final int P2P_AUDIO_END = 3;
    public static final int P2P_VIDEO_END = 4;
    
    public static final int BROADCAST_AUDIO_START = 5;
    public static final int BROADCAST_VIDEO_START = 6;
    public static final int BROADCAST_AUDIO_END = 7;
    public static final int BROADCAST_VIDEO_END = 8;
    /**
     * The Redis numbers 8, 9 and 6 sit beside the call events, and MPM_REDIS_DB equals
     * BROADCAST_VIDEO_END in value, so only the place of use tells them apart.
     */
    public static final int MPM_REDIS_DB = 8;
    public static final int MPM_REDIS_UPDATEDB = 9;
    public static final int IDM_REDIS_DB = 6;

    public static final String GROUPCHAT_DEFAULT_TITLE = "Group Chat";
    
    /**
     * Splitting on this separator with String.split works as written because a slash is not a
     * regex metacharacter.
     */
    public static final String THREAD_NAME_SEPARATOR   = "/";
    
    public static final String ORG_WMSID_IDENTITY = "o-";
    
    public static final String MSG_CONFIG = "msgconfig";
    
}
