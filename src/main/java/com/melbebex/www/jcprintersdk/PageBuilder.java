package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.ImageCompressUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a page (one byte per dot, 0xFF white, rows of dots across the head) into the frames the
 * printer takes, grouped in segments of packetSize rows. A row is one frame: 55 55 84 (blank
 * rows: row, repeat count) or 55 55 85 (row, 0, black dot count, repeat count, the dots packed
 * eight to a byte, first dot in the high bit); identical rows that follow each other share one
 * frame through its repeat count, within a segment.
 */
public class PageBuilder {

    public static class PixelPoint {
        public int x;
        public byte value;

        public PixelPoint(int x, byte value) {
            this.x = x;
            this.value = value;
        }
    }

    /**
     * @param across     dots per row of data
     * @param rows       rows of data
     * @param packetSize rows per segment
     * @param printWidth dots of the print head
     * @param trim       leave out the blank rows at the top and the bottom
     * @param center     centre the rows on the head (else they start at its first dot)
     */
    public static PageData build(byte[] data, int across, int rows, int packetSize, int printWidth, boolean trim, boolean center) {
        // On a blank page top equals rows. The bottom count is then skipped, so count comes out 0
        // and the blank rows are not counted twice.
        int top = trim ? getTopMargin(data, across) : 0;
        int bottom = trim && top < rows ? getBottomMargin(data, across) : 0;
        // Centring widens narrower data to the head: 300 dots on a 384-dot head gives width 384
        // and offset 42. Data wider than the head keeps its width, with offset 0.
        int width = center ? Math.max(across, printWidth) : across;
        int offset = (width - across) / 2;
        // Rounded up: 384 dots are 48 bytes and 385 are 49. The spare low bits stay 0, which is
        // white.
        int bytesPerRow = (width + 7) / 8;
        int count = Math.max(0, rows - top - bottom);
        byte[][] packed = new byte[count][bytesPerRow];
        for (int y = 0; y < count; y++) {
            for (int x = 0; x < across; x++) {
                // Any byte but 0xFF prints black, grey values included.
                if (data[(top + y) * across + x] != (byte) 0xFF) {
                    int dot = x + offset;
                    // Dot 42 goes in byte 5 as 0x20 (0x80 >> 2).
                    packed[y][dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        PageData page = new PageData();
        // dotWidth holds the number of rows and dotHeight the dots per row; readers of PageData
        // must take them this way round.
        page.dotWidth = count;
        page.dotHeight = width;
        // data keeps the untrimmed input, while lines holds the trimmed packed rows that diffPages
        // compares.
        page.data = data;
        page.lines = packed;
        page.segments = segments(packed, 0, count, packetSize, width);
        return page;
    }

    private static PageData.PageSegment[] segments(byte[][] packed, int from, int to, int packetSize, int width) {
        List<PageData.PageSegment> segments = new ArrayList<>();
        // packetSize must be positive; 0 would never advance. With 700 rows and packetSize 200 the
        // segments hold 200, 200, 200 and 100 rows.
        for (int start = from; start < to; start += packetSize) {
            int end = Math.min(to, start + packetSize);
            List<PageData.PageLine> lines = new ArrayList<>();
            int y = start;
            while (y < end) {
                int repeat = 1;
                // A run stops at the segment's end and at 255 rows, the most the repeat byte
                // holds.
                while (y + repeat < end && repeat < 255 && Arrays.equals(packed[y], packed[y + repeat])) {
                    repeat++;
                }
                PageData.PageLine line = new PageData.PageLine();
                line.bytes = encodeRow(y, repeat, packed[y]);
                // length is the number of rows the frame covers, not its byte count.
                line.length = repeat;
                lines.add(line);
                y += repeat;
            }
            PageData.PageSegment segment = new PageData.PageSegment();
            segment.rows = lines.toArray(new PageData.PageLine[0]);
            segment.count = segment.rows.length;
            segments.add(segment);
        }
        return segments.toArray(new PageData.PageSegment[0]);
    }

    static byte[] encodeRow(int row, int repeat, byte[] packedRow) {
        int black = 0;
        for (byte b : packedRow) {
            black += Integer.bitCount(b & 0xFF);
        }
        // An all-white row, however wide, goes out as the short blank frame.
        if (black == 0) {
            return createBlankLine(repeat, (byte) (row >> 8), (byte) row);
        }
        // 10 head bytes, the row, a check byte and two 0xAA bytes: a 48-byte row makes a 61-byte
        // frame.
        byte[] frame = new byte[packedRow.length + 13];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) 0x85;
        // Counts the six bytes after it plus the row, so 54 for a 48-byte row. countPackets relies
        // on length + 7 being the whole frame.
        frame[3] = (byte) (packedRow.length + 6);
        frame[4] = (byte) (row >> 8);
        frame[5] = (byte) row;
        frame[6] = 0;
        frame[7] = (byte) (black >> 8);
        frame[8] = (byte) black;
        frame[9] = (byte) repeat;
        System.arraycopy(packedRow, 0, frame, 10, packedRow.length);
        byte check = 0;
        // XOR of everything from the command byte 0x85 through the last dot byte, leaving out the
        // 55 55 head.
        for (int i = 2; i < frame.length - 3; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 3] = check;
        frame[frame.length - 2] = (byte) 0xAA;
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }

    /**
     * The frame of repeat blank rows starting at row high * 256 + low.
     */
    public static byte[] createBlankLine(int repeat, byte high, byte low) {
        return toArray(ImageCompressUtil.generateBlankLineData(repeat, high, low));
    }

    /**
     * A page of prepared frames: each inner list is a segment of frames.
     */
    public static PageData fromRows(List<List<byte[]>> segments) {
        // Boxes the frames so both entry points go through buildPageData.
        List<List<List<Byte>>> boxed = new ArrayList<>();
        for (List<byte[]> segment : segments) {
            List<List<Byte>> lines = new ArrayList<>();
            for (byte[] frame : segment) {
                List<Byte> line = new ArrayList<>();
                for (byte b : frame) {
                    line.add(b);
                }
                lines.add(line);
            }
            boxed.add(lines);
        }
        return buildPageData(boxed);
    }

    /**
     * Sets only the segments.
     */
    public static PageData buildPageData(List<List<List<Byte>>> packets) {
        PageData page = new PageData();
        page.segments = new PageData.PageSegment[packets.size()];
        for (int s = 0; s < packets.size(); s++) {
            List<List<Byte>> lines = packets.get(s);
            PageData.PageSegment segment = new PageData.PageSegment();
            segment.rows = new PageData.PageLine[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                segment.rows[i] = new PageData.PageLine();
                segment.rows[i].bytes = toArray(lines.get(i));
                // Each prepared frame counts as one row; the frame's own bytes are not read.
                segment.rows[i].length = 1;
            }
            segment.count = segment.rows.length;
            page.segments[s] = segment;
        }
        return page;
    }

    private static byte[] toArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Blank (all 0xFF) rows of width dots at the top of data.
     */
    public static int getTopMargin(byte[] data, int width) {
        // Trailing data shorter than a full row is ignored.
        int rows = data.length / width;
        int blank = 0;
        while (blank < rows && isBlank(data, blank, width)) {
            blank++;
        }
        return blank;
    }

    /**
     * Blank rows at the bottom; all the rows for a blank page.
     */
    public static int getBottomMargin(byte[] data, int width) {
        int rows = data.length / width;
        int blank = 0;
        // Counts up from the last row. For a blank page it returns every row, as getTopMargin
        // does.
        while (blank < rows && isBlank(data, rows - 1 - blank, width)) {
            blank++;
        }
        return blank;
    }

    private static boolean isBlank(byte[] data, int row, int width) {
        for (int i = row * width; i < (row + 1) * width; i++) {
            if (data[i] != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares only the first width bytes, so both arrays must hold at least that many.
     */
    public static boolean isSameLine(int width, byte[] a, byte[] b) {
        for (int i = 0; i < width; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frames in bytes.
     */
    public static int countPackets(byte[] bytes) {
        int count = 0;
        int i = 0;
        // Needs seven bytes from a 55 55 head before it counts a frame; a shorter tail is not
        // counted.
        while (i + 6 < bytes.length) {
            if (bytes[i] == 0x55 && bytes[i + 1] == 0x55) {
                count++;
                // Skips the whole frame. A length byte of 54 moves the index on 61 bytes.
                i += (bytes[i + 3] & 0xFF) + 7;
            } else {
                // Bytes outside a frame are stepped over one at a time until the next 55 55.
                i++;
            }
        }
        return count;
    }

    /**
     * The segments of page that differ from previous, a page of the same size: their rows are
     * framed again, each segment counting its frames. Sets page.currentIndex to the first row
     * that differs (-1 for the same page, which then has no segments to send).
     */
    public static PageData.PageSegment[] diffPages(PageData page, PageData previous, int printMode, int printWidth,
                                                   int maxPacket, int packetSize) {
        List<PageData.PageSegment> changed = new ArrayList<>();
        page.currentIndex = -1;
        // previous must have at least as many lines as page, since rows are compared by index.
        for (int start = 0; start < page.lines.length; start += packetSize) {
            int end = Math.min(page.lines.length, start + packetSize);
            int first = -1;
            // Stops at the segment's first changed row, which only sets currentIndex.
            for (int y = start; y < end && first < 0; y++) {
                if (!Arrays.equals(page.lines[y], previous.lines[y])) {
                    first = y;
                }
            }
            if (first < 0) {
                continue;
            }
            if (page.currentIndex < 0) {
                page.currentIndex = first;
            }
            // The whole segment is framed again from its start, not from the changed row. The
            // range spans one segment, so [0] is the only one.
            PageData.PageSegment segment = segments(page.lines, start, end, packetSize, page.dotHeight)[0];
            int frames = 0;
            for (PageData.PageLine line : segment.rows) {
                frames += countPackets(line.bytes);
            }
            // count becomes the frames found in the rows' bytes, not the number of rows entries
            // that build sets.
            segment.count = frames;
            changed.add(segment);
        }
        return changed.toArray(new PageData.PageSegment[0]);
    }
}
