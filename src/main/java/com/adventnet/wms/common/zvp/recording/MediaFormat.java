/*
 * Describes one output media format: a container, its video and audio codecs, frame size and
 * bitrates, and a bit mask of the storage types it has been saved to, all held as strings in one
 * Hashtable. The seven-argument constructor normalises its input. A codec is kept only if it names
 * a field of Codec.Video or Codec.Audio; otherwise the container picks one. Size and bitrates get
 * defaults when a codec exists, or -1 when it does not. The setters store values as given, without
 * that normalisation. No equals or hashCode is defined, so instances act as identity keys in the
 * MediaRecording and MediaConverter tables.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class MediaFormat{

    public static class Container
    {
        public static final String HLS_VOD = "hlsvod";

        public static class Video
        {
            public static final String MP4 = "mp4";
            public static final String WEBM = "webm";
            public static final String HLS_VOD = Container.HLS_VOD+"_video";
        }

        public static class Audio
        {
            public static final String MP3 = "mp3";
            public static final String M4A = "m4a";

            public static final String HLS_VOD =  Container.HLS_VOD+"_audio";
        }
    }

    public static class Codec
    {
        public static class Video
        {
            public static final String H264 = "H264";
            public static final String VP8 = "VP8";
            public static final String VP9 = "VP9";
        }

        public static class Audio
        {
            public static final String MP3 = "MP3";
            public static final String AAC = "AAC";
            public static final String OPUS = "OPUS";
        }
    }

    private static final String CONTAINER = "container";
    private static final String VIDEO_CODEC = "video_codec";
    private static final String AUDIO_CODEC = "audio_codec";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String VIDEO_BITRATE = "video_bitrate";
    private static final String AUDIO_BITRATE = "audio_bitrate";

    private static final String STORAGE_TYPE = "storage_type";

    /**
     * Bit values for the storage mask: DFS alone is 1, WFS alone is 2, and both together are 3.
     */
    private static final int DFS = 1;
    private static final int WFS = 2;

    private Hashtable data = new Hashtable();

    public MediaFormat(String container)
    {

        // Passes null codecs and -1 for every number, so all values come from the container. For
        // example, "mp4" yields H264, AAC, 1080 by 720, 500000 and 25000.
        this(container, null, null, -1, -1, -1, -1);
    }

    public MediaFormat(String container, String video_codec, String audio_codec, int width, int height, long video_bitrate, long audio_bitrate)
    {
        // Codecs are resolved first because the size and bitrate steps test whether the codec came
        // out empty. For "mp3" the video codec is "", so width, height and video bitrate all
        // become -1, while the audio bitrate defaults to 25000.
        video_codec = getVideoCodecForContainer(container,video_codec);
        audio_codec = getAudioCodecForContainer(container,audio_codec);

        width = getWidthForCodec(video_codec, width);
        height = getHeightForCodec(video_codec, height);

        video_bitrate = getVideoBitrateForCodec(video_codec, video_bitrate);
        audio_bitrate = getAudioBitrateForCodec(audio_codec, audio_bitrate);

        // The container must be non-null. The codec switch throws NullPointerException on a null
        // string before this line, and Hashtable would reject it here too.
        data.put(CONTAINER, container);
        data.put(VIDEO_CODEC, video_codec);
        data.put(AUDIO_CODEC, audio_codec);

        data.put(WIDTH, ""+width);
        data.put(HEIGHT, ""+height);

        data.put(VIDEO_BITRATE, ""+video_bitrate);
        data.put(AUDIO_BITRATE, ""+audio_bitrate);
    }

    public String toString()
    {
        return HttpDataWraper.getString(data);
    }

    public String getContainer()
    {
        return (String)data.get(CONTAINER);
    }

    public String getVideoCodec()
    {
        return (String)data.get(VIDEO_CODEC);
    }

    /**
     * Only stores the codec. Width, height and bitrates are not recomputed, so switching an
     * audio-only format to H264 leaves them at -1.
     */
    public void setVideoCodec(String video_codec)
    {
        data.put(VIDEO_CODEC, video_codec);
    }

    public String getAudioCodec()
    {
        return (String)data.get(AUDIO_CODEC);
    }

    public void setAudioCodec(String audio_codec)
    {
        data.put(AUDIO_CODEC, audio_codec);
    }

    public int getWidth()
    {
        return Integer.parseInt((String)data.get(WIDTH));
    }

    public void setWidth(int width)
    {
        data.put(WIDTH, ""+width);
    }

    public int getHeight()
    {
        return Integer.parseInt((String)data.get(HEIGHT));
    } 

    public void setHeight(int height)
    {
        data.put(HEIGHT, ""+height);
    }

    public long getVideoBitRate()
    {
        return Long.parseLong((String)data.get(VIDEO_BITRATE));
    }

    public void setVideoBitRate(long video_bitrate)
    {
        data.put(VIDEO_BITRATE, ""+video_bitrate);
    }

    public long getAudioBitRate()
    {
        return Long.parseLong((String)data.get(AUDIO_BITRATE));
    }

    public void setAudioBitRate(long audio_bitrate)
    {
        data.put(AUDIO_BITRATE, ""+audio_bitrate);
    }

    public void setStorageType(String storageType)
    {
        int storageTypeInt = 0;

        // Reads the current mask first so a second storage type is added to the first rather than
        // written over it: "DFS" then "WFS" leaves 3.
        if(data.containsKey(STORAGE_TYPE))
        {
            storageTypeInt = Integer.parseInt((String)data.get(STORAGE_TYPE));
        }

        // storage types are kept as a bit mask
        switch(storageType)
        {
            case "DFS" :
                storageTypeInt |= DFS;
                break;

            case "WFS" :
                storageTypeInt |= WFS;
                break;
        }

        // A name other than "DFS" or "WFS" changes no bit, yet the mask is still written, as "0"
        // if none was set. A null name throws NullPointerException in the switch.
        data.put(STORAGE_TYPE , ""+storageTypeInt);
    }

    /**
     * Replaces the whole mask with the given number, such as 3 for both storage types.
     */
    public void setStorages(int storageTypeInt)
    {
        data.put(STORAGE_TYPE , ""+storageTypeInt);
    }

    public String getStorages()
    {
        // Returns the raw mask text, or null if no storage type has been recorded.
        return (String)data.get(STORAGE_TYPE);
    }

    public boolean containsStorageType(String storageType)
    {
        boolean status = false;
        int storageTypeInt = 0;

        if(data.containsKey(STORAGE_TYPE))
        {
            storageTypeInt = Integer.parseInt((String)data.get(STORAGE_TYPE));
        }

        switch(storageType)
        {
            case "DFS" :
                // Tests a single bit of the mask. With mask 3 both names return true, with mask 1
                // only "DFS" does, and an unknown name returns false.
                status = ((storageTypeInt & DFS) == DFS);
                break;

            case "WFS" :
                status =  ((storageTypeInt & WFS) == WFS);
                break;
        }
        return status;
    }

    /**
     * Gives the default video codec for each container. Audio-only containers and unknown names
     * give "", which later marks the format as having no video.
     */
    private static String getVideoCodecForContainer(String container)
    {
        String video_codec = "";

        switch(container)
        {
            case Container.Video.MP4:
                video_codec = Codec.Video.H264;
                break;
            case Container.Video.WEBM:
                video_codec = Codec.Video.VP8;
                break;
            
            case Container.HLS_VOD:
            case Container.Video.HLS_VOD:
                video_codec = Codec.Video.H264;
                break;
        }

        return video_codec;
    }

    private static String getAudioCodecForContainer(String container)
    {
        String audio_codec = "";

        switch(container)
        {
            case Container.Audio.MP3:
                audio_codec = Codec.Audio.MP3;
                break;
            case Container.Audio.M4A:
                audio_codec = Codec.Audio.AAC;
                break;

            case Container.Video.MP4:
                audio_codec = Codec.Audio.AAC;
                break;
            case Container.Video.WEBM:
                audio_codec = Codec.Audio.OPUS;
                break;
            // The combined and audio-only HLS containers use AAC, while the video-only one falls
            // through to "".
            case Container.HLS_VOD:
            case Container.Audio.HLS_VOD:
                audio_codec = Codec.Audio.AAC;
                break;
        }
        return audio_codec;
    }

    /**
     * Accepts the caller's codec only when it equals the name of a Codec.Video field. Those names
     * match their values, so "VP9" passes, while "vp9" or an unknown name falls back to the
     * container default. A listed codec is kept even if the container would not choose it, so
     * "webm" with "H264" stores H264.
     */
    private static String getVideoCodecForContainer(String container, String codec)
    {
        String video_codec = "";

        if(codec != null)
        {
            for(Field field : Codec.Video.class.getDeclaredFields())
            {
                if(field.getName().equals(codec))
                {
                    video_codec = codec;
                }
            }
        }

        if(video_codec.length() == 0)
        {
            video_codec = getVideoCodecForContainer(container);
        }

        return video_codec;
    }

    private static String getAudioCodecForContainer(String container, String codec)
    {
        String audio_codec = "";

        if(codec != null)
        {
            // Applies the same check against Codec.Audio field names, so "OPUS" is accepted but
            // "Opus" is not.
            for(Field field : Codec.Audio.class.getDeclaredFields())
            {
                if(field.getName().equals(codec))
                {
                    audio_codec = codec;
                }
            }
        }

        if(audio_codec.length() == 0)
        {
            audio_codec = getAudioCodecForContainer(container);
        }

        return audio_codec;
    }

    /**
     * A width of zero or less becomes 1080 when a video codec exists. With no video codec the
     * result is -1, whatever was passed.
     */
    private static int getWidthForCodec(String video_codec, int width)
    {
        int video_width = -1;
        if(video_codec.length() > 0)
        {   
            if(width > 0)
            {
                video_width = width;
            }
            else
            {
                video_width = 1080;
            }
        }
        return video_width;
    }

    /**
     * Follows the same rule as width, with a default of 720.
     */
    private static int getHeightForCodec(String video_codec, int height)
    {
        int video_height = -1;
        if(video_codec.length() > 0)
        {   
            if(height > 0)
            {
                video_height = height;
            }
            else
            {
                video_height = 720;
            }
        }
        return video_height;
    }

    /**
     * A video bitrate of zero or less becomes 500000 when a video codec exists; otherwise the
     * result is -1.
     */
    private static long getVideoBitrateForCodec(String video_codec, long bitrate)
    {
        long video_bitrate = -1;
        if(video_codec.length() > 0)
        {   
            if(bitrate > 0)
            {
                video_bitrate = bitrate;
            }
            else
            {
                video_bitrate = (500 * 1000);
            }
        }
        return video_bitrate;
    }

    /**
     * An audio bitrate of zero or less becomes 25000 when an audio codec exists. An empty audio
     * codec, as for "hlsvod_video", gives -1.
     */
    private static long getAudioBitrateForCodec(String audio_codec, long bitrate)
    {
        long audio_bitrate = -1;
        if(audio_codec.length() > 0)
        {   
            if(bitrate > 0)
            {
                audio_bitrate = bitrate;
            }
            else
            {
                audio_bitrate = (25 * 1000);
            }
        }
        return audio_bitrate;
    }
}
