/*
 * Checks MediaFormat's defaults for a container, the file details that MediaRecording keeps per
 * format and storage, and the serialised forms of MediaRecording and MediaConverter read back
 * through HttpDataWraper.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;
import org.junit.Test;

import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MediaRecordingTest {

    @Test
    public void formatDefaultsFileDetailsAndSerialisation() {
        MediaFormat mp4 = new MediaFormat(MediaFormat.Container.Video.MP4);
        assertEquals("H264", mp4.getVideoCodec());
        assertEquals("AAC", mp4.getAudioCodec());
        assertEquals(1080, mp4.getWidth());
        assertEquals(500000L, mp4.getVideoBitRate());
        MediaFormat mp3 = new MediaFormat(MediaFormat.Container.Audio.MP3);
        // An audio-only container reports a width of -1.
        assertEquals(-1, mp3.getWidth());

        // The 3 comes back as STORAGE_SCOPE "3" in the serialised meta.
        MediaFileMeta file = new MediaFileMeta(3, "rec1.mp4");
        MediaRecording recording = new MediaRecording("rec1");
        recording.addFileDetail(mp4, file);
        // Details are looked up by format name "mp4", and the file sits under storage "DFS"
        // although addFileDetail was given no storage.
        assertSame(file, recording.getFileDetail("mp4").get("DFS"));
        assertSame(mp4, recording.getMediaFormat("mp4"));

        Hashtable written = (Hashtable) HttpDataWraper.getObject(recording.toString());
        assertEquals("rec1", written.get("recording_id"));
        Hashtable details = (Hashtable) written.get("file_details");
        // When serialised, details are keyed by the format's toString, and each storage entry
        // holds its meta as a serialised string that must be parsed a second time.
        Hashtable storages = (Hashtable) details.get(mp4.toString());
        Hashtable meta = (Hashtable) HttpDataWraper.getObject((String) storages.get("DFS"));
        assertEquals("rec1.mp4", meta.get("AMSARCHIVE_FILENAME"));
        assertEquals("3", meta.get("STORAGE_SCOPE"));

        Hashtable<MediaFormat, MediaFileMeta> outputs = new Hashtable<>();
        outputs.put(mp3, new MediaFileMeta("store1", "folder", "entity"));
        Hashtable converter = (Hashtable) HttpDataWraper.getObject(
                new MediaConverter("c1", "org1", "svc", null, mp4, file, outputs).toString());
        assertEquals("c1", converter.get("CONVERSIONID"));
        // The input format is written as the format's toString.
        assertEquals(mp4.toString(), converter.get("input_format"));
    }
}
