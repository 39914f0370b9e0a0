/*
 * Holds one subscriber's presence record in a fixed 12-byte ByteBuffer and converts it to and from
 * text. Every constructor calls allocate first, because the setters write at absolute indexes into
 * that buffer. Input can be a pipe-separated five-field string, a string that HttpDataWraper
 * decodes into a list, or the list itself, and version-1 input is the only kind accepted. toString
 * and getList emit the same five fields in the same order.
 */
package com.adventnet.wms.common.presence;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SubscriberData
{
	private ByteBuffer subscriberDataBuffer;
	private final byte version = 1;
	/**
	 * Four single-byte fields plus an 8-byte long starting at index 4 give 4 + 8 = 12 bytes.
	 */
	private final int length = 12;

	// layout: [0] version, [1] presence key count, [2] is my contact, [3] carries my contact, [4..11] last modified time
	private void allocate()
	{
		subscriberDataBuffer = ByteBuffer.allocate(length);
		subscriberDataBuffer.put(0, version);
	}
	
	public SubscriberData(int presenceKeyCount,boolean subscriberIsMyContact,boolean subscriberCarriesMyContact,long lastModifiedTime) throws IOException
	{
		allocate();
		setSubscriberData1(presenceKeyCount,subscriberIsMyContact,subscriberCarriesMyContact,lastModifiedTime);
	}

	public SubscriberData(String data) throws IOException
	{
		allocate();
		String[] dataList = data.split("\\|");
		// Exactly five fields, as in "1|3|true|false|42", is read directly, and any other count is
		// handed to HttpDataWraper decoding.
		if(dataList.length == 5)
		{
			byte subscriberDataVersion = Byte.parseByte(dataList[0]);
			if(subscriberDataVersion == 1){
				setSubscriberDataFromString1(dataList);
			}
			else
			{
				throw new IOException("Unsupported SubscriberData version."+subscriberDataVersion);
			}
		}
		else
		{
			deSerializeData(data);
		}
	}

	public SubscriberData(ArrayList<String> data) throws IOException
	{
		allocate();
		deSerializeData(data);
	}

	private void deSerializeData(String subscriberData) throws IOException
	{
		// The cast assumes the decoded object is a list of strings ordered like getList's output.
		deSerializeData((ArrayList<String>)HttpDataWraper.getObject(subscriberData));
	}


	private void deSerializeData(ArrayList<String> dataList) throws IOException
	{
		// Fewer than five entries throws IndexOutOfBoundsException, and bad numbers throw
		// NumberFormatException rather than IOException.
		byte subscriberDataVersion = Byte.parseByte(dataList.get(0));
		if(subscriberDataVersion == 1){
			setSubscriberData1(Integer.parseInt(dataList.get(1)),Boolean.parseBoolean(dataList.get(2)),Boolean.parseBoolean(dataList.get(3)),Long.parseLong(dataList.get(4)));
		}
		else
		{
			throw new IOException("Unsupported SubscriberData version."+subscriberDataVersion);
		}
	}

	/**
	 * Typed values are turned into strings so that both input paths share the same setters.
	 */
	private void setSubscriberData1(int presenceKeyCount,boolean subscriberIsMyContact,boolean subscriberCarriesMyContact,long lastModifiedTime) 
	{
		//set 1st half data
		setPresenceKeyCount(String.valueOf(presenceKeyCount));
		setIsMyContact(String.valueOf(subscriberIsMyContact));
		setCarriesMyContact(String.valueOf(subscriberCarriesMyContact));

		//set 2nd half data
		setLastModifiedTime(String.valueOf(lastModifiedTime));	
	}

	private void setSubscriberDataFromString1(String[] dataList) 
	{
		setPresenceKeyCount(dataList[1]);
		setIsMyContact(dataList[2]);
		setCarriesMyContact(dataList[3]);
		setLastModifiedTime(dataList[4]);
	}

	private void setPresenceKeyCount(String presenceKeyCount)
	{
		// Byte.parseByte rejects values outside -128 to 127, so a count of 200 throws
		// NumberFormatException.
		subscriberDataBuffer.put(1, Byte.parseByte(presenceKeyCount));
	}
	private void setIsMyContact(String isMyContact)
	{
		// Any text other than a case-insensitive "true" stores 0.
		subscriberDataBuffer.put(2, Byte.parseByte(Boolean.parseBoolean(isMyContact) ? "1" : "0"));
	}
	private void setCarriesMyContact(String carriesMyContact)
	{
		subscriberDataBuffer.put(3, Byte.parseByte(Boolean.parseBoolean(carriesMyContact) ? "1" : "0"));
	}
	private void setLastModifiedTime(String lastModifiedTime)
	{
		// putLong writes in the buffer's default big-endian order.
		subscriberDataBuffer.putLong(4, Long.parseLong(lastModifiedTime));
	}
	public void updatePresenceKeyCount(String presenceKeyCount)
	{
		setPresenceKeyCount(presenceKeyCount);
	}
	public int getPresenceKeyCount()
	{
		// The signed byte is widened to int, so the stored range stays -128 to 127.
		return subscriberDataBuffer.get(1);
	}
	public boolean getIsMyContact()
	{
		return subscriberDataBuffer.get(2) == 1;
	}
	public boolean getCarriesMyContact()
	{
		return subscriberDataBuffer.get(3) == 1;
	}
	public long getLastModifiedTime()
	{
		return subscriberDataBuffer.getLong(4);
	}
	@Override
	public String toString()
	{
		ArrayList<String> subscriberDataList = new ArrayList<String>();
		// The constant is used here instead of buffer byte 0, which allocate set to the same
		// value.
		subscriberDataList.add(String.valueOf(version));
		subscriberDataList.add(String.valueOf(getPresenceKeyCount()));
		subscriberDataList.add(String.valueOf(getIsMyContact()));
		subscriberDataList.add(String.valueOf(getCarriesMyContact()));
		subscriberDataList.add(String.valueOf(getLastModifiedTime()));
		return HttpDataWraper.getString(subscriberDataList);
	}
	
	/**
	 * The returned list can be passed to the ArrayList constructor to rebuild an equal record.
	 */
	public ArrayList<String> getList()
	{
		ArrayList<String> subscriberDataList = new ArrayList<String>();
		subscriberDataList.add(String.valueOf(version));
		subscriberDataList.add(String.valueOf(getPresenceKeyCount()));
		subscriberDataList.add(String.valueOf(getIsMyContact()));
		subscriberDataList.add(String.valueOf(getCarriesMyContact()));
		subscriberDataList.add(String.valueOf(getLastModifiedTime()));
		return subscriberDataList;
	}
}
