/*
 * Describes one stored media file as a single Hashtable with string keys. Every setter writes an
 * entry and every getter reads one back, so the constructors only seed starting entries and any
 * field can be changed later. Two layouts are seeded: DFS, with storage scope, file name, two
 * compression flags and an optional saved block id, and WFS, with storage id, folder name, entity
 * id and an optional file name. Each is tagged under the storage type key. Numbers and flags are
 * kept as text and parsed on read, with a fixed default when the key is absent. toString
 * serializes the table through HttpDataWraper.getString.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class MediaFileMeta{
    private static final String ADDITIONAL_INFO = "addinfo";

    private static final String AMSARCHIVE_SERVICENAME = "AMSARCHIVE_SERVICENAME";
    private static final String ORGID = "ORGID";
    private static final String ZUID = "ZUID";

    private static final String SAVED_DFS_BLOCKID = "SAVED_DFS_BLOCKID";
    private static final String STORAGE_SCOPE = "STORAGE_SCOPE";
    private static final String DFS_COMPRESSION = "DFS_COMPRESSION";
    private static final String EAR_COMPRESSION = "EAR_COMPRESSION";

    private static final String AMSARCHIVE_FILENAME = "AMSARCHIVE_FILENAME";
    private static final String AMSARCHIVE_FILESIZE = "AMSARCHIVE_FILESIZE";
    private static final String FILE_FORMAT = "FILE_FORMAT";
    private static final String FILE_TYPE = "FILE_TYPE";
    private static final String AMSARCHIVE_DURATION = "AMSARCHIVE_DURATION";


    private static final String STORAGE_TYPE = "storage_type";

    private static final String STORAGEID = "storageID";
    private static final String FOLDERNAME = "folderName";
    private static final String ENTITYID = "entityID";

    private static final String SOURCEPATH = "sourcePath";
    private static final String DFSFILEPATH = "dfsFilePath";
    private static final String BLOCKID = "blockID";
    private static final String SIZE = "size";
    private static final String TUUID = "tuuid";
    private static final String SCOPEID = "scopeID";
    private static final String ISENCRYPT = "isEncrypt";

    /**
     * Holds all state. Hashtable takes no null values, so passing null to any setter throws
     * NullPointerException; only the constructors skip a null file name.
     */
    private Hashtable data = new Hashtable();

    /**
     * Starts with no entries, so the String getters return null and the numeric and flag getters
     * return their defaults.
     */
    public MediaFileMeta()
    {}

    public MediaFileMeta(String storageType)
    {
        data.put(STORAGE_TYPE, storageType);
    }

    /**
     * Defaults the flags to DFS compression off and EAR compression on, so isEARCompression
     * returns true for objects built here.
     */
    public MediaFileMeta(int dfsStorageScope, String dfsFilepath) throws IllegalArgumentException 
    {
        this(dfsStorageScope, dfsFilepath, false, true);
    }

    public MediaFileMeta(int dfsStorageScope, String dfsFilepath, boolean dfsCompression, boolean earCompression) throws IllegalArgumentException
    {
        // The file name must be a bare name: "clip.mp4" passes but "a/clip.mp4" throws before any
        // entry is written. A null name passes and leaves the file name unset.
        if(dfsFilepath != null && dfsFilepath.contains("/"))
        {
            throw new IllegalArgumentException("DFS File Path Contains Sub directories");
        }

        data.put(STORAGE_TYPE, "DFS");
        // Stored as text, so scope 3 becomes "3" and getStorageScope parses it back to 3.
        data.put(STORAGE_SCOPE, ""+dfsStorageScope);
        if(dfsFilepath != null)
        {
            data.put(AMSARCHIVE_FILENAME, dfsFilepath);
        }
        data.put(DFS_COMPRESSION, ""+dfsCompression);
        data.put(EAR_COMPRESSION, ""+earCompression);
    }

    public MediaFileMeta(int dfsStorageScope, String dfsFilepath, String dfsBlockId, boolean dfsCompression, boolean earCompression) throws IllegalArgumentException
    {
        this(dfsStorageScope, dfsFilepath, dfsCompression, earCompression);
        // Runs after the delegated constructor, so the "/" check has already passed. The block id
        // must be non-null.
        data.put(SAVED_DFS_BLOCKID, dfsBlockId);
    }

    public MediaFileMeta(String storage, String foldername, String entityid)
    {
        this(storage, foldername, entityid, null);    
    }

    public MediaFileMeta(String storage, String foldername, String entityid, String filename)
    {
        // Storage id, folder name and entity id must be non-null; only the file name is optional.
        data.put(STORAGE_TYPE, "WFS");
        data.put(STORAGEID, storage);   
        data.put(FOLDERNAME, foldername);
        data.put(ENTITYID, entityid);
        if(filename != null)
        {
            data.put(AMSARCHIVE_FILENAME, filename);
        }
    }

    public String toString()
    {
        return HttpDataWraper.getString(data);
    }

    public void addAdditionalInfo(Object additional_info)
    {
        data.put(ADDITIONAL_INFO, additional_info);
    }

    public Object getAdditionalInfo()
    {
        return data.get(ADDITIONAL_INFO);
    }

    /**
     * Overwrites the DFS or WFS tag set by a constructor. MediaRecording.addFileDetail reads this
     * value both to key the stored file and to set the format's storage mask.
     */
    public void setStorageType(String storageType)
    {
        data.put(STORAGE_TYPE , storageType);
    }

    public String getStorageType()
    {
        return (String)data.get(STORAGE_TYPE);
    }

    public void setServiceName(String serviceName)
    {
        data.put(AMSARCHIVE_SERVICENAME , serviceName);
    }

    public String getServiceName()
    {
        return (String)data.get(AMSARCHIVE_SERVICENAME);
    }

    public void setOrgId(String orgId)
    {
        data.put(ORGID , orgId);
    }

    public String getOrgId()
    {
        return (String)data.get(ORGID);
    }

    public void setHostZuid(String hostZuid)
    {
        data.put(ZUID , hostZuid);
    }

    public String getHostZuid()
    {
        return (String)data.get(ZUID);
    }

    public void setDFSBlockId(String dfsBlockId)
    {
        data.put(SAVED_DFS_BLOCKID, dfsBlockId);
    }

    public String getDFSBlockId()
    {
        return (String)data.get(SAVED_DFS_BLOCKID);
    }

    public void setStorageScope(int dfsStorageScope)
    {
        data.put(STORAGE_SCOPE, ""+dfsStorageScope);
    }

    public int getStorageScope()
    {
        final String DEFAULT_SCOPE = ""+2;
        // With no scope entry, as after the WFS or no-argument constructors, the result is 2. A
        // DFS object built with scope 1 returns 1.
        return Integer.parseInt( (data.containsKey(STORAGE_SCOPE)) ? (String)data.get(STORAGE_SCOPE) : DEFAULT_SCOPE);
    }

    /**
     * Uses the same key as the constructors' file name argument, but unlike the DFS constructor it
     * does not reject names containing "/".
     */
    public void setFilePath(String fileName)
    {
        data.put(AMSARCHIVE_FILENAME, fileName);
    }

    public String getFilePath()
    {
        return (String)data.get(AMSARCHIVE_FILENAME);
    }

    public void setDFSCompression(boolean dfsCompression)
    {
        data.put(DFS_COMPRESSION, ""+dfsCompression);
    }

    public boolean isDFSCompression()
    {
        // A missing entry reads as false. Any stored text other than "true", ignoring case, also
        // reads as false.
        return Boolean.parseBoolean( (data.containsKey(DFS_COMPRESSION)) ? (String)data.get(DFS_COMPRESSION) : "false");
    }

    public void setEARCompression(boolean earCompression)
    {
        data.put(EAR_COMPRESSION, ""+earCompression);
    }

    public boolean isEARCompression()
    {
        return Boolean.parseBoolean( (data.containsKey(EAR_COMPRESSION)) ? (String)data.get(EAR_COMPRESSION) : "false");
    }

    public void setFileSize(long filesize)
    {
        data.put(AMSARCHIVE_FILESIZE, ""+filesize);
    }

    public long getFileSize()
    {
        // Returns 0 until setFileSize is called; getFileDuration uses the same default.
        return Long.parseLong( (data.containsKey(AMSARCHIVE_FILESIZE)) ? (String)data.get(AMSARCHIVE_FILESIZE) : "0");
    }

    public void setFileDuration(long fileduration)
    {
        data.put(AMSARCHIVE_DURATION, ""+fileduration);
    }

    public long getFileDuration()
    {
        return Long.parseLong( (data.containsKey(AMSARCHIVE_DURATION)) ? (String)data.get(AMSARCHIVE_DURATION) : "0");
    }

    public void setFileFormat(String fileformat)
    {
        data.put(FILE_FORMAT, fileformat);
    }

    public String getFileFormat()
    {
        return (String)data.get(FILE_FORMAT);
    }

    public void setFileType(int filetype)
    {
        data.put(FILE_TYPE, ""+filetype);
    }

    public int getFileType()
    {
        // Defaults to 0 when no type has been set.
        return Integer.parseInt( (data.containsKey(FILE_TYPE)) ? (String)data.get(FILE_TYPE) : "0");
    }

    public void setStorage(String storageId)
    {
        data.put(STORAGEID , storageId);
    }

    public String getStorage()
    {
        return (String)data.get(STORAGEID);
    }

    public void setFolderName(String folderName)
    {
        data.put(FOLDERNAME , folderName);
    }

    public String getFolderName()
    {
        return (String)data.get(FOLDERNAME);
    }

    public void setEntityID(String entityId)
    {
        data.put(ENTITYID , entityId);
    }

    public String getEntityID()
    {
        return (String)data.get(ENTITYID);
    }

    public void setSourcePath(String sourcePath)
    {
        data.put(SOURCEPATH , sourcePath);
    }

    public String getSourcePath()
    {
        return (String)data.get(SOURCEPATH);
    }

    /**
     * Kept under its own key, separate from the file name used by setFilePath and the
     * constructors, so setting one does not change the other.
     */
    public void setDfsFilePath(String dfsFilePath)
    {
        data.put(DFSFILEPATH , dfsFilePath);
    }

    public String getDfsFilePath()
    {
        return (String)data.get(DFSFILEPATH);
    }

    public void setTuuid(String tuuid)
    {
        data.put(TUUID , tuuid);
    }

    public String getTuuid()
    {
        return (String)data.get(TUUID);
    }

    public void setScopeID(String scopeId)
    {
        data.put(SCOPEID , scopeId);
    }

    public String getScopeID()
    {
        return (String)data.get(SCOPEID);
    }

    /**
     * Separate from the saved block id written by setDFSBlockId and the five-argument constructor;
     * the two getters read different entries.
     */
    public void setBlockID(String blockId)
    {
        data.put(BLOCKID , blockId);
    }

    public String getBlockID()
    {
        return (String)data.get(BLOCKID);
    }

    public void setSize(long size)
    {
        data.put(SIZE, ""+size);
    }

    public long getSize()
    {
        // Defaults to 0 and is independent of the entry behind getFileSize.
        return Long.parseLong( (data.containsKey(SIZE)) ? (String)data.get(SIZE) : "0");
    }

    public void setEncrypt(boolean encrypt)
    {
        data.put(ISENCRYPT, ""+encrypt);
    }

    public boolean isEncrypt()
    {
        // Reads false until setEncrypt(true) is called.
        return Boolean.parseBoolean( (data.containsKey(ISENCRYPT)) ? (String)data.get(ISENCRYPT) : "false");
    }
}
