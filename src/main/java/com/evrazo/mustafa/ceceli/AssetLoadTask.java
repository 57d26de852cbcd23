package com.evrazo.mustafa.ceceli;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the title an asset carries: a RIFF (WAV) file's INFO title, or an MP3's ID3v1 title.
 * Closes the descriptor when done.
 */
public class AssetLoadTask extends BaseLoadTask<AssetFileDescriptor> {

    public AssetLoadTask(final TaskCompletedListener<IcyMetadata> listener) {
        super(listener);
    }

    @Override
    IcyMetadata load(final AssetFileDescriptor afd) throws IOException {
        final DataInputStream in = new DataInputStream(afd.createInputStream());
        try {
            // A RIFF file is read for its INFO title; anything else is treated as a possible MP3.
            if ("RIFF".equals(readId(in))) {
                return titled(readRiffTitle(in));
            }
            final byte[] tag = new byte[128];
            // An ID3v1 tag is the last 128 bytes, and the 4 ID bytes already read are taken off
            // the skip. A 10,000-byte file skips 9,868 bytes.
            in.skipBytes((int) afd.getLength() - tag.length - 4);
            in.readFully(tag);
            // Without "TAG" at the start of those bytes the result is null. The title is the 30
            // bytes at offset 3.
            return "TAG".equals(text(tag, 0, 3, StandardCharsets.US_ASCII))
                    ? titled(text(tag, 3, 30, StandardCharsets.ISO_8859_1)) : null;
        }
        finally {
            in.close();
        }
    }
}
