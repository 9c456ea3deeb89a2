/*
 * Turns a one-byte-per-pixel image into printer row commands grouped into packets. getPacketData
 * can trim blank rows at both ends. It then walks the remaining rows, merges runs of rows that
 * PageBuilder.isSameLine reports as matching, and passes each run to dealRowBtPostData with its
 * first row and repeat count. A run whose pixels all hold one value becomes a short 0x84
 * blank-line command. Any other run becomes a 0x86 command whose inverted 4-bit pixels are packed
 * two per byte and compressed by filterAndRecordRepeats. Every getPacketData call overwrites the
 * static CHECK_FOR_200, and its loop reads it, so the field holds the last group size passed in.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PageBuilder;
import com.melbebex.www.jcprintersdk.PageData;
import com.melbebex.www.jcprintersdk.bean.ImagePointBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片压缩工具包
 */

public class BitmapMultiorderUtil {
    /**
     * Number of rows per check group; a packet is closed on the last row of each group. It starts
     * at 200, but getPacketData replaces it with its checkLinesParam before the loop reads it.
     */
    private static int CHECK_FOR_200 = 200;

    /**
     * 连续相同的数据
     */
    public static class RepeatInfo {
        /**
         * This is the index in filterAndRecordRepeats' filtered array where the single kept copy
         * of the byte sits, not an index into the input.
         */
        public int position;//起始位置

        public byte byteValue;//相同数值的byte

        public int repeatCount;//重复次数

        public RepeatInfo(int position, byte byteValue, int repeatCount) {
            this.position = position;
            this.byteValue = byteValue;
            this.repeatCount = repeatCount;
        }

        @Override
        public String toString() {
            return "RepeatInfo{" +
                    "position=" + position +
                    ", byteValue=" + byteValue +
                    ", repeatCount=" + repeatCount +
                    '}';
        }
    }

    /**
     * 处理单行数据：单色行生成空白数据，否则生成坐标数据
     *
     * @param row            行号
     * @param count          行重复次数
     * @param imagePointBean 行像素信息
     * @param bitmapWidth    每行最多取的像素点数
     */
    private static List<Byte> dealRowBtPostData(int row, int count, ImagePointBean imagePointBean, int bitmapWidth) {
        List<PageBuilder.PixelPoint> blackData = imagePointBean.blackData;
        List<PageBuilder.PixelPoint> allData = imagePointBean.allData;
        // The row number is split into high and low bytes, e.g. row 300 gives Y1 = 1 and Y2 = 44.
        byte Y1 = (byte) (row / 256);
        byte Y2 = (byte) (row % 256);
        // colorNumber counts runs of equal values across the row, so 1 means every pixel holds the
        // same value and only that value needs sending.
        if (imagePointBean.colorNumber == 1) {
            return generateBlankLineData(count, Y1, Y2, imagePointBean.color);
        }
        return generateCoordinateData(allData, count, Y1, Y2, bitmapWidth);
    }

    /**
     * 过滤并记录重复的数据
     *
     * @return [0]包装的重复数据 [1]过滤后不重复的数据
     */
    public static byte[][] filterAndRecordRepeats(byte[] data) {
        // An empty input is rejected, so generateCoordinateData throws for a row that yields no
        // point values, for example when bitmapWidth is 0.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Byte array cannot be null or empty");
        }

        List<RepeatInfo> repeats = new ArrayList<>();
        List<Byte> differentList = new ArrayList<>();
        int start = 0;
        byte currentByte = data[start];
        int count = 1;

        // The loop runs one past the end so the final run is flushed at i == data.length. Runs
        // stop at 127 (0x7f) bytes so each count fits in seven bits, and a longer stretch splits
        // into several runs.
        for (int i = 1; i <= data.length; i++) {
            if (i < data.length && data[i] == currentByte && count < 0x7f) {
                count++;
            } else {
                // A run of four or more is replaced by one copy of the byte in the filtered list
                // plus a RepeatInfo pointing at that copy, while shorter runs are copied
                // unchanged. Example: 7,7,7,7,7,1,2 gives filtered 7,1,2 and RepeatInfo(position
                // 0, value 7, count 5).
                if (count >= 0x04) {
                    repeats.add(new RepeatInfo(differentList.size(), currentByte, count));
                    differentList.add(data[i - 1]);
                }
                if (count < 4) {
                    for (int x = i - count; x < i; x++) {
                        differentList.add(data[x]);
                    }
                }
                if (i < data.length) {
                    currentByte = data[i];
                    count = 1;
                }
            }
        }

        byte[] array = new byte[differentList.size()];
        for (int i = 0; i < differentList.size(); i++) {
            array[i] = differentList.get(i);
        }

        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();

        // Each repeat becomes two bytes: the first holds repeatCount shifted left by one, with bit
        // 0 set when position is 256 or more; the second holds position modulo 256.
        for (int i = 0; i < repeats.size(); i++) {
            StringBuilder stringBuilder = new StringBuilder("00000000");
            RepeatInfo a = repeats.get(i);
            String repeatBinaryString = Integer.toBinaryString(a.repeatCount);
            // The count's binary digits are written so they end at index 6, leaving index 7 (the
            // lowest bit) as '0'; count 5 gives 00001010.
            stringBuilder.replace(stringBuilder.length() - (repeatBinaryString.length() + 1), stringBuilder.length() - (repeatBinaryString.length() + 1) + repeatBinaryString.length(), repeatBinaryString);
            byte[] coordinate = new byte[]{(byte) (a.position / 256), (byte) (a.position % 256)};
            // Example: count 5 at position 300 gives first byte 00001011 (0x0B) and second byte 44
            // (0x2C).
            if (coordinate[0] >= 1) {
                stringBuilder.replace(7, 8, "1");
            }
            byteArrayOutputStream.write((byte) Integer.parseInt(stringBuilder.toString(), 2));
            byteArrayOutputStream.write(coordinate[1]);
        }
        byte[] myByteArray = null;
        try {
            myByteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (IOException e) {

        }
        // Descriptors come first and the filtered bytes second, matching the order
        // generateCoordinateData writes them into the frame.
        return new byte[][]{myByteArray, array};
    }


    /**
     * 生成空白数据
     *
     * @param count 行重复次数
     * @param Y1    y轴起点高位
     * @param Y2    y轴起点低位
     * @param color 当前行颜色
     */
    public static List<Byte> generateBlankLineData(int count, byte Y1, byte Y2, int color) {
        // Frame layout: 0x55 0x55, command 0x8D, two-byte length 0x0005 covering 0x84, Y1, Y2,
        // count and color, then a checksum and 0xAA 0xAA.
        List<Byte> listResult = new ArrayList<>();
        Byte header1 = 0x55;
        Byte header2 = 0x55;
        listResult.add(header1);
        listResult.add(header2);
        listResult.add((byte) 0x8D);
        listResult.add((byte) 0x0);
        listResult.add((byte) 0x05);
        listResult.add((byte) 0x84);
        listResult.add(Y1);
        listResult.add(Y2);
        // count and color are cut to their low 8 bits, so a count above 255 would wrap.
        listResult.add((byte) count);
        listResult.add((byte) color);
        byte b = Y1;
        // The checksum is the XOR of every byte from 0x8D through color; the zero length byte is
        // left out, since XOR with zero changes nothing.
        byte b1 = (byte) (0x8D ^ 0x05 ^ 0x84);
        b1 ^= b;
        b1 ^= Y2;
        b1 ^= count;
        listResult.add((byte) (b1 ^ color));
        Byte xx = (byte) 0xAA;
        listResult.add(xx);
        listResult.add(xx);
        return listResult;
    }

    /**
     * Builds a 0x86 row command from up to bitmapWidth pixel values: it pads them, packs two per
     * byte, splits repeats out, and frames everything with the same header, checksum and trailer
     * scheme as the blank-line command.
     */
    private static List<Byte> generateCoordinateData(List<PageBuilder.PixelPoint> pixelPoints, int count, byte Y1, byte Y2, int bitmapWidth) {
        Byte xx = (byte) 0xAA;
        Byte header1 = 0x55;
        byte[] data = getPointByData(pixelPoints, bitmapWidth);
        byte[] newData = null;
        // The values are padded with zeros to a multiple of 8 so the pair merge never drops a
        // trailing value; e.g. 13 values become 16, which pack into 8 bytes.
        int length = data.length % 8;
        if (length != 0) {
            // 计算还需要多少个0来补齐长度
            int remainder = 8 - length;
            // 创建一个新的字节数组，其长度为原始数组长度加上需要填充的0的个数
            newData = new byte[data.length + remainder];
            // 使用ByteBuffer高效地填充数组
            ByteBuffer buffer = ByteBuffer.allocate(newData.length);
            buffer.put(data);
            // 由于原始数组可能没有填满整个新数组，因此使用循环来添加剩余的0
            for (int i = 0; i < remainder; i++) {
                buffer.put((byte) 0);
            }
            // 完成填充，从ByteBuffer中获取填充后的字节数组
            newData = buffer.array();
        } else {
            newData = data;
        }

        // Index 0 receives the two-byte repeat descriptors and index 1 the remaining packed bytes.
        byte[][] byteFilter = filterAndRecordRepeats(pointsToBytes(newData));
        byte[] byteFilter0 = byteFilter[0];
        byte[] byteFilter1 = byteFilter[1];
        List<Byte> listResult = new ArrayList<>();
        // The length counts 0x86, Y1, Y2, count and the descriptor-length byte (five bytes) plus
        // both arrays, and is written big-endian over two bytes.
        int lengthb = 5 + byteFilter0.length + byteFilter1.length;
        listResult.add(header1);
        listResult.add(header1);
        listResult.add((byte) 0x8D);
        listResult.add((byte) (lengthb / 256));
        listResult.add((byte) (lengthb % 256));
        listResult.add((byte) 0x86);
        listResult.add(Y1);
        listResult.add(Y2);
        listResult.add((byte) count);
        // Descriptor byte count (two per repeat), cut to one byte; it tells how many of the
        // following bytes are descriptors before the packed pixels begin.
        listResult.add((byte) byteFilter[0].length);
        // Running checksum: XOR of every byte after the 0x55 header up to the last data byte; the
        // loops below fold in each descriptor and data byte as it is added.
        byte b = (byte) (((byte) (0x8D ^ (lengthb / 256) ^ (lengthb % 256) ^ 0x86)) ^ Y1);
        b ^= Y2;
        b ^= count;
        b ^= (byte) byteFilter[0].length;
        ;
        for (int i = 0; i < byteFilter0.length; i++) {
            listResult.add(byteFilter0[i]);
            b ^= byteFilter0[i];
        }

        for (int i = 0; i < byteFilter1.length; i++) {
            listResult.add(byteFilter1[i]);
            b ^= byteFilter1[i];
        }
        listResult.add(b);
        listResult.add(xx);


        listResult.add(xx);
        return listResult;
    }

    /**
     * Wraps getPacketData's packets into PageData. Note that dotWidth receives bmHeight and
     * dotHeight receives bmWidth, crosswise to the parameter names.
     */
    public static PageData generatePageData(byte[] data, int bmWidth, int bmHeight, int checkLinesParam, int bitmapWidth, boolean isBottomBlakline) {
        PageData pageData = PageBuilder.buildPageData(getPacketData(data, bmWidth, bmHeight, checkLinesParam, bitmapWidth, isBottomBlakline));
        pageData.dotWidth = bmHeight;
        pageData.dotHeight = bmWidth;
        return pageData;
    }

    /**
     * 获取每一行的灰色像素点信息
     *
     * @param src    原始数据
     * @param bmWith 图片宽度
     * @param j      行数
     */
    public static ImagePointBean getGrayPointLine(byte[] src, int bmWith, int j) {
        ImagePointBean imagePointBeans = new ImagePointBean();
        List<PageBuilder.PixelPoint> pixelPoints = new ArrayList<>();
        List<PageBuilder.PixelPoint> pixelPointsAll = new ArrayList<>();
        imagePointBeans.blackData = pixelPoints;
        imagePointBeans.allData = pixelPointsAll;
        int i = 0;
        int colorNunber = -1;
        byte colorData = 0;
        byte[] srcLine = new byte[bmWith];//单行原始数据
        // Row j starts at offset j * bmWith, so src must hold at least (j + 1) * bmWith bytes.
        System.arraycopy(src, j * bmWith, srcLine, 0, bmWith);

        if (i < srcLine.length) {

            while (i < srcLine.length) {

                // Pixel values are inverted within 4 bits, e.g. 0x00 becomes 0x0F and 0x0F becomes
                // 0x00.
                byte pointColor = hexToInverted(srcLine[i]);

                PageBuilder.PixelPoint pixelPoint = new PageBuilder.PixelPoint(i, pointColor);

                // colorNunber counts runs, not distinct values: a row 0,0,5,0 gives 3, so only a
                // row of a single value gives 1. colorData ends as the last run's value, which is
                // the row's only value when there is one run.
                if (colorNunber == -1) {
                    colorNunber = 1;
                    colorData = pointColor;
                } else {
                    if (pointColor != colorData) {
                        colorNunber++;
                        colorData = pointColor;
                    }
                }
                // Both lists receive the same point objects in column order.
                pixelPoints.add(pixelPoint);
                pixelPointsAll.add(pixelPoint);

                i++;
            }
        }
        // An empty row leaves colorNumber at -1, which dealRowBtPostData treats as a non-uniform
        // row.
        imagePointBeans.colorNumber = colorNunber;
        imagePointBeans.color = colorData;
        return imagePointBeans;
    }

    /**
     * 返回处理后的完整图片数据
     *
     * @param src              原始数据
     * @param bmWith           图片宽度
     * @param bmHeight         图片高度
     * @param checkLinesParam  打印机校验缓冲行数 {@link #CHECK_FOR_200}
     * @param isBottomBlakline 是否去除首尾空白行
     * @return 按校验行分组的数据包
     */
    public static List<List<List<Byte>>> getPacketData(byte[] src, int bmWith, int bmHeight, int checkLinesParam, int bitmapWidth, boolean isBottomBlakline) {
        // The value is stored in the shared static so the grouping test below uses this call's
        // group size.
        CHECK_FOR_200 = checkLinesParam;
        // Trailing blank rows are removed first, then leading blank rows from what remains, with
        // the counts taken from PageBuilder. Row numbers in the commands are relative to the
        // trimmed image.
        if (isBottomBlakline) {
            int startCount = PageBuilder.getBottomMargin(src, bmWith);
            //计算底部空白行数
            byte[] srcNewb = src;
            if (startCount > 0) {
                srcNewb = new byte[src.length - bmWith * startCount];
                System.arraycopy(src, 0, srcNewb, 0, srcNewb.length);
            }
            //计算起始空白行数
            int endCount = PageBuilder.getTopMargin(srcNewb, bmWith);
            byte[] srcNewba = srcNewb;
            if (endCount > 0) {
                srcNewba = new byte[srcNewb.length - bmWith * endCount];
                // Skips the leading blank rows by copying from offset bmWith * endCount.
                System.arraycopy(srcNewb, bmWith * endCount, srcNewba, 0, srcNewba.length);
            }
            src = srcNewba;

            // 计算需要输出的数据行数,数据区域
            bmHeight = bmHeight - endCount - startCount;
        }
        List<List<List<Byte>>> packets = new ArrayList<>();
        List<List<Byte>> packet = new ArrayList<>();
        int j = 0;
        byte[] src1temp = new byte[bmWith];//上一行原始数据
        if (j < bmHeight) {
            // This is the length of the pending run of equal rows that ends at row j - 1, so that
            // run starts at j - previousGroupRow.
            int previousGroupRow = 1;  //连续相同数据的行数
            // Example with group size 200 and rows A,A,B,B,B: row 0 is stored and row 1 makes the
            // run 2. Row 2 sends (row 0, count 2) and starts a new run, which rows 3 and 4 extend.
            // Row 4 is the last, so it sends (row 2, count 3) and closes the only packet.
            while (j < bmHeight) {
                byte[] src1 = new byte[bmWith];//单行原始数据
                // True on the last row of each check group (rows 199, 399 for a group of 200) and
                // on the image's last row; these rows flush the pending run and close the current
                // packet.
                boolean isCheckLines = j % CHECK_FOR_200 == (checkLinesParam - 1) || j == bmHeight - 1;
                System.arraycopy(src, j * bmWith, src1, 0, bmWith);
                // Row 0 is only kept for comparison with the next row, when there is one.
                if (j == 0 && j < bmHeight - 1) {
                    src1temp = src1;
                    j++;
                    continue;
                }
                // On the first row of a later group, the previous packet is already closed. This
                // row only starts a new run, unless it is the image's last row and must be sent
                // alone.
                if (j % CHECK_FOR_200 == 0) {
                    // 校验分组的首行
                    if (j == bmHeight - 1) {
                        List<Byte> chunkStr = dealRowBtPostData(j, 1, getGrayPointLine(src, bmWith, j), bitmapWidth);
                        packet.add(chunkStr);
                        packets.add(packet);
                        packet = new ArrayList<>();
                        previousGroupRow = 0;
                    } else {
                        j++;
                        previousGroupRow = 1;  //连续相同数据的行数
                        src1temp = src1;
                        continue;
                    }
                } else {
                    if (PageBuilder.isSameLine(bmWith, src1temp, src1)) {
                        if (isCheckLines) {
                            // 最终数据
                            List<Byte> chunkStr = dealRowBtPostData(j - previousGroupRow, previousGroupRow + 1, getGrayPointLine(src, bmWith, j - previousGroupRow), bitmapWidth);
                            packet.add(chunkStr);
                            packets.add(packet);
                            packet = new ArrayList<>();
                            previousGroupRow = 0;
                        } else {
                            // The count travels as one byte, so a run reaching 255 rows is sent
                            // now and the current row starts a new run (reset to 0, then
                            // incremented to 1).
                            if (previousGroupRow >= 255) {
                                List<Byte> chunkStr = dealRowBtPostData((j - previousGroupRow), previousGroupRow, getGrayPointLine(src, bmWith, j - previousGroupRow), bitmapWidth);
                                packet.add(chunkStr);
                                previousGroupRow = 0;
                            }
                            previousGroupRow++;
                        }

                    } else {
                        // The row differs, so the pending run is sent. On a check line the current
                        // row is also sent alone before the packet closes; otherwise it starts a
                        // new run of 1.
                        if (isCheckLines) {
                            List<Byte> chunkStr = dealRowBtPostData(j - previousGroupRow, previousGroupRow, getGrayPointLine(src, bmWith, j - previousGroupRow), bitmapWidth);
                            packet.add(chunkStr);
                            chunkStr = dealRowBtPostData(j, 1, getGrayPointLine(src, bmWith, j), bitmapWidth);
                            packet.add(chunkStr);
                            packets.add(packet);
                            packet = new ArrayList<>();
                            previousGroupRow = 0;
                        } else {
                            List<Byte> chunkStr = dealRowBtPostData((j - previousGroupRow), previousGroupRow, getGrayPointLine(src, bmWith, j - previousGroupRow), bitmapWidth);
                            packet.add(chunkStr);
                            previousGroupRow = 1;
                        }

                    }
                }


                j++;
                src1temp = src1;

            }
        }
        // An image with no rows left after trimming yields an empty list.
        return packets;
    }

    public static byte[] getPointByData(List<PageBuilder.PixelPoint> pixelPoints, int bitmapWidth) {
        // At most bitmapWidth values are taken in column order and narrowed to bytes, so wider
        // rows are cut on the right.
        int length = Math.min(pixelPoints.size(), bitmapWidth);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            PageBuilder.PixelPoint point = pixelPoints.get(i);
            result[i] = (byte) point.value;
        }
        return result;
    }

    /**
     * 将每两个点数据合并为一个字节
     */
    private static byte[] pointsToBytes(byte[] b) {
        if (b != null) {

            // An odd length drops the final value, which is why generateCoordinateData pads before
            // calling this.
            byte[] byteArray = new byte[b.length / 2];

            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = mergeNibbles(b[i * 2], b[i * 2 + 1]);
            }
            return byteArray;
        }
        return null;
    }


    /**
     * 获取三个像素点共同的颜色（三者相同时取其低4位，否则为0x0F）
     */
    public static byte getPointColor(byte b1, byte b2, byte b3) {
        byte colorByte = 0x0F;
        // Example: 0x13, 0x13, 0x13 gives 0x03; any mismatch gives 0x0F.
        if (b1 == b2 && b2 == b3) {
            colorByte = b1;
            return (byte) (colorByte & 0x0F);
        }

        return colorByte;
    }

    /**
     * 16进制转换颜色（取反，保留低4位）
     */
    public static byte hexToInverted(byte hex) {
        // Inputs outside 0..15 still land in 0..15; e.g. 0xFF (-1) gives 16 & 0xF = 0.
        return (byte) ((0xF - hex) & 0xF);
    }

    /**
     * 合并像素数据：a为高4位，b为低4位
     */
    public static byte mergeNibbles(int a, int b) {
        // Example: 0x0C and 0x03 give 0xC3; bits of a above the fourth fall off in the byte cast.
        byte result = (byte) ((a << 4) | (b & 0xf));
        return result;
    }

}
