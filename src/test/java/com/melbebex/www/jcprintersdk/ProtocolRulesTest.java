/*
 * Checks, with no device, the byte rules the print jobs rest on: SPP frame layout and parsing,
 * printer error codes and ignored errors in replies, blank-line and bitmap row packets grouped
 * into segments, diffs between two pages, and trimming of images wider than the head. Helpers
 * build inputs by hand; page() yields dot buffers where 0 is dark and 0xFF white.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ImageCompressUtil;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The byte-level rules the print jobs rest on.
 */
public class ProtocolRulesTest {

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Rows of dots, 0xFF white, from strings of '.' and '#'. */
    static byte[] page(String... rows) {
        // Width comes from the first row, so every row must be the same length.
        byte[] data = new byte[rows.length * rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                data[y * rows[0].length() + x] = rows[y].charAt(x) == '#' ? 0 : (byte) 0xFF;
            }
        }
        return data;
    }

    @Test
    public void framesCarryACheckAndParseBackSkippingJunkAndBrokenFrames() {
        byte[] frame = NiimbotSppPacket.frame((byte) 0x21, bytes(5));
        // Worked: header 0x55 0x55, command 0x21, length 1, data 5, check 0x21 ^ 0x01 ^ 0x05 =
        // 0x25, trailer 0xAA 0xAA.
        assertArrayEquals(bytes(0x55, 0x55, 0x21, 0x01, 0x05, 0x25, 0xAA, 0xAA), frame);
        byte[] broken = NiimbotSppPacket.frame((byte) 0x22, bytes(7));
        // Index 5 is the check byte; flipping one bit makes the frame fail its check.
        broken[5] ^= 1;
        // Leading junk, including a lone 0x55, is skipped and the broken frame dropped, leaving
        // the good frame and the 0xB3 frame.
        NiimbotSppPacket[] packets = NiimbotSppPacket.parse(concat(bytes(0x00, 0x55), frame, broken,
                NiimbotSppPacket.frame((byte) 0xB3, bytes(0, 2, 1))));
        assertEquals(2, packets.length);
        assertEquals((byte) 0xB3, packets[1].getCommandWord());
        assertArrayEquals(bytes(0, 2, 1), packets[1].getData());
    }

    @Test
    public void printerErrorsMapToSdkCodesAndIgnoredOnesAreDroppedFromReplies() {
        assertEquals(768, DataProcess.getCallBackErrorCode((byte) 3));
        assertEquals(5120, DataProcess.getCallBackErrorCode((byte) 0x0A));
        assertEquals(3328, DataProcess.getCallBackErrorCode((byte) 0x0E));
        assertEquals(3072, DataProcess.getCallBackErrorCode((byte) 0x0F));
        assertEquals(0, DataProcess.getCallBackErrorCode((byte) 0x30));

        byte[] progress = NiimbotSppPacket.frame((byte) 0xB3, bytes(0, 1, 1, 0, 3, 0xE8, 0, 0));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Static state: 0x0A is marked ignored so its 0xDB frame is dropped from the reply, then
        // cleared so other tests are unaffected.
        DataProcess.setIgnoredErrors(bytes(0x0A));
        byte[] reply = DataSend.printWaitPageNumber(sent,
                new ByteArrayInputStream(concat(NiimbotSppPacket.frame((byte) 0xDB, bytes(0x0A)), progress)));
        DataProcess.setIgnoredErrors(new byte[0]);
        // Before reading, printWaitPageNumber writes a 0xA3 frame with data 1.
        assertArrayEquals(NiimbotSppPacket.frame((byte) 0xA3, bytes(1)), sent.toByteArray());
        assertArrayEquals(progress, reply);
    }

    @Test
    public void rowsBecomeBlankAndBitmapFramesWithRepeatsInSegments() {
        // Blank-line frame: command 0x84, length 3, data 1, 44, 3, and check over the data and
        // 0x87, which is 0x84 ^ 0x03, command xor length.
        assertEquals(Arrays.asList((byte) 0x55, (byte) 0x55, (byte) 0x84, (byte) 3, (byte) 1, (byte) 44, (byte) 3,
                (byte) (1 ^ 44 ^ 3 ^ 0x87), (byte) 0xAA, (byte) 0xAA), ImageCompressUtil.generateBlankLineData(3, (byte) 1, (byte) 44));

        byte[] data = page("..........", "..........", "#.#.......", "#.#.......", "#.#.......", "..........");
        PageData whole = PageBuilder.build(data, 10, 6, 4, 16, false, false);
        // The 10 x 6 dot input comes back 6 wide and 10 high, axes swapped, split into two
        // segments.
        assertEquals(6, whole.dotWidth);
        assertEquals(10, whole.dotHeight);
        assertEquals(2, whole.segments.length);
        // The first emitted row has no dark dots, so it is a blank-line packet, identical to what
        // createBlankLine builds.
        assertArrayEquals(PageBuilder.createBlankLine(2, (byte) 0, (byte) 0), whole.segments[0].rows[0].bytes);
        byte[] bitmap = whole.segments[0].rows[1].bytes;
        // The row holding the dots becomes a 0x85 bitmap frame; 0xA0 is 1010 0000, two dark dots
        // with a gap between.
        assertArrayEquals(bytes(0x55, 0x55, 0x85, 8, 0, 2, 0, 0, 2, 2, 0xA0, 0x00), Arrays.copyOf(bitmap, 12));
        assertEquals(1, whole.segments[1].rows[0].length);

        PageData trimmed = PageBuilder.build(data, 10, 6, 200, 16, true, true);
        assertEquals(3, trimmed.dotWidth);
        assertEquals(16, trimmed.dotHeight);
        assertArrayEquals(bytes(0x14, 0x00), trimmed.lines[0]);
        // getPacketData yields three packets for the same data with its flag set.
        assertEquals(3, ImageCompressUtil.getPacketData(data, 10, 6, true).length);
    }

    @Test
    public void aPageDiffSendsOnlyTheChangedSegmentsFromTheFirstChangedRow() {
        String blank = "........";
        PageData before = PageBuilder.build(page(blank, blank, blank, blank, blank, blank), 8, 6, 2, 8, false, false);
        PageData after = PageBuilder.build(page(blank, blank, blank, "...#....", blank, blank), 8, 6, 2, 8, false, false);
        // The two pages differ only in row 3, the single dark dot.
        PageData.PageSegment[] diff = PageBuilder.diffPages(after, before, 0, 8, 1000, 2);
        // The first changed row is recorded in after.currentIndex; identical pages leave it at -1,
        // as the last line checks.
        assertEquals(3, after.currentIndex);
        assertEquals(1, diff.length);
        assertEquals(2, diff[0].count);
        // In the changed row the dot sits fourth in its byte, 0001 0000 = 0x10.
        assertArrayEquals(bytes(0x55, 0x55, 0x85, 7, 0, 3, 0, 0, 1, 1, 0x10), Arrays.copyOf(diff[0].rows[1].bytes, 11));
        assertEquals(0, PageBuilder.diffPages(before, before, 0, 8, 1000, 2).length);
        assertEquals(-1, before.currentIndex);
    }

    @Test
    public void wideImagesAreTrimmedToTheHead() {
        // Worked: 400 - 384 = 16 extra dots, both sides gives 8; 401 gives 17, reported as 9; a
        // right-only cut takes all 16; at rotation 90 the 400 high side exceeds the head and gives
        // 8; 384 fits and gives 0.
        assertEquals(8, BitmapFileUtils.getTrimming(0, 400, 100, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, 384));
        assertEquals(9, BitmapFileUtils.getTrimming(0, 401, 100, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, 384));
        assertEquals(16, BitmapFileUtils.getTrimming(0, 400, 100, BitmapFileUtils.CUTTING_POSITION_RIGHT, 384));
        assertEquals(8, BitmapFileUtils.getTrimming(90, 100, 400, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, 384));
        assertEquals(0, BitmapFileUtils.getTrimming(0, 384, 100, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, 384));
        assertArrayEquals(new int[]{0, 8, 8, 8}, TrimmingPrintConfig.getInstance().getTrimmingArea(2, 0, 400, 100));
    }
}
