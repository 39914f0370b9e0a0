/*
 * Carries the parameters of one media conversion job: an id, organisation, service name, an
 * optional token, the input format and file, and a table that pairs each wanted output MediaFormat
 * with the MediaFileMeta for its result. It also holds caller-supplied callback data. The
 * constructor sets every field except the callback data, and the public methods only read the
 * fields back. toHashtable copies the fields into a new table under fixed keys, and toString
 * serializes that table through HttpDataWraper.getString.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class MediaConverter{
    private static final String CONVERSIONID = "CONVERSIONID";
    private static final String SERVICENAME = "serviceName";
    private static final String ORGID = "orgId";
    private static final String EARTOKEN = "earToken";
    private static final String INPUT_FORMAT = "input_format";
    private static final String INPUT_FILE = "input_file";
    private static final String OUTPUT_DETAILS = "output_details";
    private String conversionid;
    private String orgid;
    private String servicename;
    private String eartoken;
    private MediaFormat inputFormat;
    private MediaFileMeta inputFile;
    /**
     * Keyed by MediaFormat instances. MediaFormat defines no equals or hashCode, so a lookup needs
     * the same object that was put in.
     */
    private Hashtable<MediaFormat, MediaFileMeta> outputDetails;
    /**
     * Stays null until setCallbackData is called. toHashtable does not write it, so toString
     * leaves it out.
     */
    private Hashtable callbackdata = null;

    /**
     * References are stored as given, so the outputDetails table stays shared with the caller and
     * later changes to it show up in toHashtable.
     */
    public MediaConverter(String conversionid, String orgid, String servicename, String eartoken, MediaFormat inputFormat, MediaFileMeta inputFile, Hashtable<MediaFormat, MediaFileMeta> outputDetails)
    {
        this.conversionid = conversionid;
        this.orgid = orgid;
        this.servicename = servicename;
        this.eartoken = eartoken;
        this.inputFormat = inputFormat;
        this.inputFile = inputFile;
        this.outputDetails = outputDetails;
    }

    private void setConversionId(String conversionid)
    {
        this.conversionid = conversionid;
    }

    private void setServiceName(String servicename)
    {
        this.servicename = servicename;
    }

    private void setOrgId(String orgid)
    {
        this.orgid = orgid;
    }

    private void setEarToken(String eartoken)
    {
        this.eartoken = eartoken;
    }

    private void setInputFormat(MediaFormat inputFormat)
    {
        this.inputFormat = inputFormat;
    }

    private void setInputFile(MediaFileMeta inputFile)
    {
        this.inputFile = inputFile;
    }

    private void setOutputDetails(Hashtable<MediaFormat, MediaFileMeta> outputDetails)
    {
        this.outputDetails = outputDetails;
    }

    public void setCallbackData(Hashtable callbackdata)
    {
        this.callbackdata = callbackdata;
    }

    public String getConversionId()
    {
        return this.conversionid;
    }

    public String getServiceName()
    {
        return this.servicename;
    }

    public String getOrgId()
    {
        return this.orgid;
    }

    public String getEarToken()
    {
        return this.eartoken;
    }

    public MediaFormat getInputFormat()
    {
        return this.inputFormat;
    }

    public MediaFileMeta getInputFile()
    {
        return this.inputFile;
    }

    public Hashtable<MediaFormat, MediaFileMeta> getOutputDetails()
    {
        return this.outputDetails;
    }

    public Hashtable getCallbackData()
    {
        return this.callbackdata;
    }

    public String toString()
    {
        return HttpDataWraper.getString(this.toHashtable());
    }

    public Hashtable toHashtable()
    {
        Hashtable data = new Hashtable();
        data.put(CONVERSIONID, conversionid);
        data.put(SERVICENAME, servicename);
        data.put(ORGID, orgid);
        // Only the token may be null. Hashtable rejects null values, so a null id, service name,
        // org id, input format, input file or output table makes put throw NullPointerException.
        if(eartoken != null)
        {
            data.put(EARTOKEN, eartoken);
        }
        data.put(INPUT_FORMAT, inputFormat);
        data.put(INPUT_FILE, inputFile);
        data.put(OUTPUT_DETAILS, outputDetails);
        return data;
    }
}
