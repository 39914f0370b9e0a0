/*
 * Gathers what is known about one recording into a single Hashtable keyed by fixed strings: its
 * id, a list of requested formats, the stored files, start and end times, service and organisation
 * names, a token and callback data. Stored files form two levels, each MediaFormat mapping to a
 * table of storage type name to MediaFileMeta. addFileDetail creates both levels on demand and
 * records the storage type in the format's own mask. Lookups by container name scan those keys and
 * return the first match. toString serializes the whole table through HttpDataWraper.getString.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MediaRecording
{
    private static final String RECORDING_ID = "recording_id";
    private static final String MEDIA_FORMATS = "media_formats";
    private static final String FILE_DETAILS = "file_details";

    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String SERVICENAME = "serviceName";
    private static final String ORGID = "orgId";
    private static final String EARTOKEN = "earToken";

    private static final String CALLBACK_DATA = "callbackdata";

    /**
     * Hashtable takes no null values, so the recording id and every setter argument must be
     * non-null.
     */
    private Hashtable data = new Hashtable();

    public MediaRecording(String recId)
    {
        data.put(RECORDING_ID, recId);
    }

    public String toString()
    {
        return HttpDataWraper.getString(data);
    }

    public String getRecordingId()
    {
        return (String)data.get(RECORDING_ID);
    }

    /**
     * Replaces any details added so far. getFileDetail and getMediaFormat cast this table's keys
     * to MediaFormat and its values to Hashtable.
     */
    public void addFileDetails(Hashtable fileDetails)
    {    
        data.put(FILE_DETAILS,fileDetails);
    }

    public void addFileDetail(MediaFormat mediaFormat, MediaFileMeta mediaFileMeta)
    {
        Hashtable mediadetails = null;

        if(!data.containsKey(FILE_DETAILS))
        {
            mediadetails = new Hashtable();
            data.put(FILE_DETAILS,mediadetails);
        }
        else
        {
            mediadetails = (Hashtable)data.get(FILE_DETAILS);
        }

        Hashtable storagedetails = null;

        // Formats are matched by identity, so two separately built formats with equal values get
        // separate entries.
        if(!mediadetails.containsKey(mediaFormat))
        {
            storagedetails = new Hashtable();
            mediadetails.put(mediaFormat,storagedetails);
        }
        else
        {
            storagedetails = (Hashtable)mediadetails.get(mediaFormat); 
        }

        // The file's storage type is written into the format's mask before the file is stored, so
        // containsStorageType reports it afterwards. A second file with the same storage type
        // replaces the first. A file with no storage type, as from the no-argument MediaFileMeta
        // constructor, throws NullPointerException here.
        mediaFormat.setStorageType(mediaFileMeta.getStorageType());
        storagedetails.put(mediaFileMeta.getStorageType(),mediaFileMeta);
    }

    public Hashtable getFileDetails()
    {    
        return (Hashtable)(data.get(FILE_DETAILS));
    }

    public Hashtable getFileDetail(MediaFormat mediaFormat)
    {
        // Throws NullPointerException when no file details exist yet, whereas the String overload
        // returns null.
        Hashtable filedetails = (Hashtable)(data.get(FILE_DETAILS));

        return (Hashtable) filedetails.get(mediaFormat);
    }

    public Hashtable getFileDetail(String format)
    {
        Hashtable storagedetails = null;
        Hashtable filedetails = (Hashtable)(data.get(FILE_DETAILS));
        if(filedetails == null)
        {
            return null;
        }

        // Hashtable key order is not defined, so when two formats share a container name either
        // may be the one returned.
        for(Object formatObj : filedetails.keySet())
        {
            MediaFormat mediaFormat = (MediaFormat)formatObj;
            if(mediaFormat.getContainer().equals(format))
            {
                storagedetails = (Hashtable) filedetails.get(formatObj);
                break;
            }
        }
        return storagedetails;
    }

    public void addMediaFormats(List<MediaFormat> mediaFormats)
    {    
        data.put(MEDIA_FORMATS,mediaFormats);
    }

    /**
     * Creates the list on first use and appends to it; the same format can be added more than
     * once.
     */
    public void addMediaFormat(MediaFormat mediaFormat)
    {
        List<MediaFormat> mediaFormats = null;

        if(!data.containsKey(MEDIA_FORMATS))
        {
            mediaFormats = new ArrayList();
            data.put(MEDIA_FORMATS,mediaFormats);
        }
        else
        {
            mediaFormats = (List)data.get(MEDIA_FORMATS);
        }

        mediaFormats.add(mediaFormat);
    }

    public List<MediaFormat> getMediaFormats()
    {
        return (List<MediaFormat>)data.get(MEDIA_FORMATS);
    }

    /**
     * Searches the file detail keys, not the list from addMediaFormat, so a format added only to
     * that list is not found. Returns null if nothing matches.
     */
    public MediaFormat getMediaFormat(String container)
    {
        MediaFormat format = null;
        Hashtable fileDetails = null;

        MediaFormat mediaFormat = null;

        if(data.containsKey(FILE_DETAILS))
        {
            fileDetails = (Hashtable)data.get(FILE_DETAILS);

            for(Object formatObj : fileDetails.keySet())
            {
                format = (MediaFormat)formatObj;
                if(format.getContainer().equals(container))
                {
                    mediaFormat =  format;
                    break;
                }
            }
        }

        return mediaFormat;
    }

    public void setStartTime(long starttime)
    {
        data.put(START_TIME,""+starttime);
    }

    public void setEndTime(long endtime)
    {
        data.put(END_TIME,""+endtime);
    }

    public void setServiceName(String serviceName)
    {
        data.put(SERVICENAME , serviceName);
    }

    public void setOrgId(String orgId)
    {
        data.put(ORGID , orgId);
    }

    public void setEarToken(String earToken)
    {
        data.put(EARTOKEN , earToken);
    }

    public void setCallbackData(Hashtable callbackdata)
    {
        data.put(CALLBACK_DATA , callbackdata);
    }

    public long getStartTime()
    {
        // Throws NumberFormatException if setStartTime was never called, since the lookup yields
        // null. getEndTime behaves the same way.
        return Long.parseLong((String)data.get(START_TIME));
    }

    public long getEndTime()
    {
        return Long.parseLong((String)data.get(END_TIME));
    }

    public String getServiceName()
    {
        return (String)data.get(SERVICENAME);
    }

    public String getOrgId()
    {
        return (String)data.get(ORGID);
    }

    public String getEarToken()
    {
        return (String)data.get(EARTOKEN);
    }

    public Hashtable getCallbackData()
    {
        return (Hashtable)data.get(CALLBACK_DATA);
    }
}
