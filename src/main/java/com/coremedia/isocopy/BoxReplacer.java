/*
 * Overwrites boxes inside an existing MP4/ISO file in place. A read-only pass resolves each
 * requested path to a box, recording its canonical path, file offset and replacement. A second
 * pass opens the file read-write, seeks to each recorded offset and writes the replacement box's
 * bytes there, so the file length never changes.
 */
package com.coremedia.isocopy;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class BoxReplacer {
	public static void replace(Map<String, Box> replacements, File out) throws IOException {
		IsoFile isoFile = new IsoFile(new FileDataSourceImpl(new RandomAccessFile(out,"r").getChannel()));
		Map<String, Box> paths = new HashMap<String, Box>();
		Map<String, Long> offsets = new HashMap<String, Long>();

		// collect offsets and paths
		try {
			for (Map.Entry<String, Box> stringBoxEntry : replacements.entrySet()) {
				Box stringBox = Path.getPath(isoFile, stringBoxEntry.getKey());
				paths.put(Path.createPath(stringBox), stringBoxEntry.getValue());
				offsets.put(Path.createPath(stringBox), stringBox.getOffset());
				// Replacements must match the original box size byte for byte, or later boxes
				// would be corrupted; this check runs only when assertions are enabled (-ea).
				assert stringBox.getSize() == stringBoxEntry.getValue().getSize();
			}
		} finally {
			isoFile.close();
		}
		FileChannel rw = new RandomAccessFile(out, "rw").getChannel();
		try {
			for (String s : paths.keySet()) {
				Box b = paths.get(s);
				// Keys are canonical paths, so two requested paths naming the same box keep only
				// the last replacement seen.
				rw.position(offsets.get(s));
				b.getBox(rw);
			}
		} finally {
			rw.close();
		}
	}
}
