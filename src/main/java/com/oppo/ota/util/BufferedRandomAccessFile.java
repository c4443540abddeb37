package com.oppo.ota.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that collects writes in a 200 KiB buffer. Bytes reach the file only at the end
 * of a write call, and needUpdate is set then, so a caller that reports progress when it sees
 * needUpdate never reports more than the file holds. The caller clears needUpdate.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
    private static final int BUFFER_SIZE = 204800;

    public boolean needUpdate = false;
    private final byte[] mBuffer = new byte[BUFFER_SIZE];
    private int mCount = 0;

    public BufferedRandomAccessFile(File file, String mode) throws IOException {
        super(file, mode);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (mCount + len > BUFFER_SIZE) {
            // does not fit: write out what is buffered and this chunk directly
            flushBuffer();
            super.write(b, off, len);
            needUpdate = true;
            return;
        }
        System.arraycopy(b, off, mBuffer, mCount, len);
        mCount += len;
        if (mCount >= BUFFER_SIZE) {
            flushBuffer();
        }
    }

    private void flushBuffer() throws IOException {
        if (mCount > 0) {
            super.write(mBuffer, 0, mCount);
            mCount = 0;
            needUpdate = true;
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        flushBuffer();
        super.seek(pos);
    }

    @Override
    public void setLength(long newLength) throws IOException {
        flushBuffer();
        super.setLength(newLength);
    }

    @Override
    public long length() throws IOException {
        flushBuffer();
        return super.length();
    }

    @Override
    public long getFilePointer() throws IOException {
        return super.getFilePointer() + mCount;
    }

    @Override
    public void close() throws IOException {
        try {
            flushBuffer();
        } finally {
            super.close();
        }
    }
}
