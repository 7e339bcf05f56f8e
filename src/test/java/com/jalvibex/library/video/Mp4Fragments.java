package com.jalvibex.library.video;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes MP4 files with one video track of equal frames, each a sync sample, and reads lengths back.
 */
class Mp4Fragments {
    static File write(File file, int frames, long frameMs) throws IOException {
        final long[] durations = new long[frames];
        Arrays.fill(durations, frameMs);
        final List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x65, (byte) i})));
        }
        final TrackMetaData metaData = new TrackMetaData();
        metaData.setTimescale(1000);
        metaData.setWidth(16);
        metaData.setHeight(16);

        Track track = new AbstractTrack("frames") {
            public SampleDescriptionBox getSampleDescriptionBox() {
                SampleDescriptionBox box = new SampleDescriptionBox();
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                entry.setWidth(16);
                entry.setHeight(16);
                box.addBox(entry);
                return box;
            }

            public long[] getSampleDurations() {
                return durations;
            }

            public TrackMetaData getTrackMetaData() {
                return metaData;
            }

            public String getHandler() {
                return "vide";
            }

            public List<Sample> getSamples() {
                return samples;
            }

            public void close() {
            }
        };

        Movie movie = new Movie();
        movie.addTrack(track);
        Container container = new DefaultMp4Builder().build(movie);
        try (FileChannel channel = new FileOutputStream(file).getChannel()) {
            container.writeContainer(channel);
        }
        return file;
    }

    static long videoLengthMs(String path) throws IOException {
        for (Track track : MovieCreator.build(path).getTracks()) {
            if ("vide".equals(track.getHandler())) {
                return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
            }
        }
        return -1;
    }
}
