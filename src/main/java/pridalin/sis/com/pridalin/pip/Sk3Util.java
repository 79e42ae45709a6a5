/*
 * Finds the @SK3 box in an MP4-style file and decodes its payload into an Mp4BoxSK3. getSK3 reads
 * box headers in sequence with readFully. It steps into moov and udta and passes over every other
 * box with skipFully, so it searches only top-level boxes and boxes inside those two containers.
 * Once the @SK3 header is read, the 13 bytes after it are decoded little-endian, while box headers
 * are big-endian. A file that cannot be opened, a header cut short by end of file or an impossible
 * box size yields null, and the stream is closed on every path after it opens.
 */
package pridalin.sis.com.pridalin.pip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 该类专门返回视频文件的SK3 atom信息
 * 核心方法 getSK3
 * 兼容 largesize 类型
 * 解析了视频播放速率 FPS
 *
 */
public class Sk3Util {
    private static final String SK3_TAG = "Sk3Util";

    /**
     * Loops because one skip call may skip fewer bytes than asked; stops early when skip returns
     * zero or less, so at end of file it returns quietly and the next header read then fails.
     */
    private static void skipFully(BufferedInputStream is, long skipSize) {
        long remaining = skipSize;
        while (remaining > 0) {
            long sizeSkipped = 0;
            try {
                sizeSkipped = is.skip(remaining);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException leaves sizeSkipped at 0, which also ends the loop here.
            if (sizeSkipped <= 0) {
                return;
            }
            remaining -= sizeSkipped;
        }
    }

    /**
     * Returns false at end of stream or on a read error, and buf may then be partly filled.
     */
    private static boolean readFully(byte[] buf, BufferedInputStream is) {
        final int len = buf.length;
        int n = 0;
        int size = 0;
        // read may return fewer bytes than requested, so the loop keeps filling from offset n
        // until all len bytes are in.
        while (n < len) {
            try {
                size = is.read(buf, n, len - n);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if (size < 0) {
                return false;
            }
            n += size;
        }
        return true;
    }

    /**
     * Fills buf with a single read and throws EOFException unless that read returns exactly 4
     * bytes, so it is used with a 4-byte buf.
     */
    private static byte[] readFourBytes(ByteArrayInputStream bs, byte[] buf)
            throws IOException {
        int len = 4;
        if (len != bs.read(buf)) {
            throw new EOFException("EOF while readUint");
        }
        return buf;
    }

    /**
     * Assembles the 4 bytes lowest first, masking each with 0xff to stop sign extension: bytes 01
     * 02 00 00 give 0x0201 = 513. On a short read the error is only printed and the value is built
     * from whatever buf already holds.
     */
    private static int readLittleEndianInt(ByteArrayInputStream bs, byte[] buf) {
        try {
            readFourBytes(bs, buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ((buf[0] & 0xff) | (buf[1] & 0xff) << 8
                | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24);
    }

    public static Mp4BoxSK3 getSK3(String path) throws Throwable {
        Mp4BoxSK3 sk3 = null;
        BufferedInputStream is = null;
        try {
            try {
                is = new BufferedInputStream(new FileInputStream(path));
            } catch (IOException e) {
                return null;
            }
            byte[] header = new byte[8]; //4 bytes size + 4 bytes type;
            while (true) {
                // End of stream before a full header means no @SK3 box was reached, so sk3 is
                // still null here.
                if (!readFully(header, is)) {
                    Log.d(SK3_TAG, "sk3: " + sk3);
                    return sk3;
                }

                ByteBuffer bStream = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
                // The box size counts its own 8-byte header; 1 means a 64-bit size follows the
                // type, and 0 ends the search through the size check below.
                int size = bStream.getInt();

                // get type
                char[] typeArray = new char[]{(char) bStream.get(), (char) bStream.get(), (char) bStream.get(), (char) bStream.get()};
                String type = String.valueOf(typeArray);

                long largeSize = 0;
                if (size == 1) { // We've got a largesize type;
                    byte[] largeSizeHeader = new byte[8]; // largesize
                    // largeSize counts the 8-byte header plus these 8 bytes, which is why 16 is
                    // subtracted when skipping.
                    readFully(largeSizeHeader, is);
                    ByteBuffer largeSizeStream = ByteBuffer.wrap(largeSizeHeader).order(ByteOrder.BIG_ENDIAN);
                    largeSize = largeSizeStream.getLong();
                }
                Log.d(SK3_TAG, "type: " + type + " size: " + size + " largeSize: " + largeSize);
                if ("@SK3".equals(type)) {
                    // Only the header has been consumed, so the @SK3 payload is read next, after
                    // the loop.
                    break;
                } else if ("moov".equals(type) || "udta".equals(type)) {
                    // container boxes: descend into their children
                    continue;
                } else {
                    long skipSize;
                    if (size == 1) {
                        // Example: a largesize box of 100 bytes leaves 84 payload bytes to skip.
                        skipSize = largeSize - 8 - 8;
                    } else {
                        // Example: a box of size 24 leaves 16 bytes to skip.
                        skipSize = size - 8;
                    }
                    // Sizes 0 and 2 to 7 cannot describe a box whose 8-byte header was already
                    // read, and a negative skip cannot move forward, so the walk stops and null is
                    // returned.
                    if ((size != 1 && size < 8) || skipSize < 0) {
                        Log.d(SK3_TAG, "sk3: " + sk3);
                        return sk3;
                    }
                    skipFully(is, skipSize);
                }
            }
            // 13 = 4 + 4 + 2 + 1 + 1 + 1, the fields decoded below; a short read leaves the tail
            // of the new array zero, so missing fields read as 0 instead of throwing.
            byte[] byteSK3 = new byte[13];
            readFully(byteSK3, is);
            ByteBuffer bb = ByteBuffer.wrap(byteSK3).order(ByteOrder.LITTLE_ENDIAN);
            sk3 = new Mp4BoxSK3();
            try {
                sk3.playSpeed = bb.getFloat(); // 4 bytes
                sk3.fps = bb.getFloat();       // 4 bytes
                sk3.preTime = bb.getShort();   // 2 bytes
                // Each start field is read as one signed byte, giving the range -128 to 127.
                sk3.startHour = bb.get();      // 1 byte
                sk3.startMinute = bb.get();    // 1 byte
                sk3.startSecond = bb.get();    // 1 byte
                Log.d(SK3_TAG, "sk3: " + sk3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sk3;
        } finally {
            // Runs on every return after the file opened, including the early returns inside the
            // header loop.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
