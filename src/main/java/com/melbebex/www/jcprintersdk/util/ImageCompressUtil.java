/*
 * Turns a grayscale byte image into printer data. getPacketData, reached through generatePageData,
 * can trim rows made only of 0xFF from both ends. It then packs each row into bits, where 0xFF
 * becomes 0 and any other value 1, most significant bit first. A second path builds one command
 * frame per row: dealRowBtPostData picks a blank-line, coordinate or pattern frame from the number
 * of points in the row. Each frame starts with two 0x55 bytes, ends with two 0xAA bytes and
 * carries an XOR check byte. ImagePoint holds one pixel's column and gray value for those frames.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PageData;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ImageCompressUtil
{
    private static int CHECK_FOR_200 = 200;

    /**
     * One pixel of a row, holding its column x and its gray value. Two points are equal when both
     * fields match, and hashCode is built from the same two fields, so points work as keys in hash
     * sets and maps.
     */
    public static class ImagePoint
    {
        public int gray, x;

        @Override
        public boolean equals ( final Object obj ) {
            if ( obj instanceof ImagePoint ) {
                final ImagePoint ip = (ImagePoint) obj;
                return ip.x == x && ip.gray == gray;
            }

            // For a null or any non-ImagePoint argument this falls back to Object identity, which
            // is false here.
            return super.equals ( obj );
        }

        @Override
        public int hashCode () {
            final int prime = 31;
            int result = 17;
            result = prime * result + x;
            result = prime * result + gray;
            return result;
        }

        public ImagePoint( int x, int gray )
        {
            this.x = x;
            this.gray = gray;
        }

    }

    //传入参数(byte[]) pixels(行*列) width height
    private byte[][] toPackedRows ( byte[] pixels, int width, int height )
    {
        // Rounds width up to a multiple of eight by clearing the low three bits, so width 10 gives
        // 16 and each row packs into 2 bytes.
        int packedWidth = ( width + 7 ) & ( 0xffffffff - 7 );
        byte[][] output = new byte[height][packedWidth / 8];
        for ( int y = 0; y < height; y++ ) {
            byte[] row = new byte[packedWidth];
            System.arraycopy ( pixels, y * width, row, 0, width );
            for ( int x = 0; x < width; x++ ) {
                // Only 0xFF counts as blank (bit 0); every other value, even a light gray, prints
                // (bit 1).
                row[x] = ( row[x] == (byte) 0xFF ? (byte) 0 : (byte) 1 );
            }
            for ( int x = width; x < packedWidth; x++ ) {
                row[x] = (byte) 0;
            }
            for ( int i = 0; i < output[y].length; i++ ) {
                byte b = 0;
                for ( int j = 0; j < 8; j++ ) {
                    // Pixel j of each group of eight lands at bit 7-j, so pixels 1,0,0,0,0,0,0,1
                    // pack to 0x81.
                    b |= ( row[i * 8 + j] & 0xFF ) << ( 7 - j );
                }
                output[y][i] = b;
            }
        }
        return output;
    }

    /**
     * Chooses the frame for one row from the size of m430DataQueue: an empty queue gives a
     * blank-line frame, one to five points a coordinate frame, and six or more a pattern frame
     * built from postQueue entry 1. postQueue must hold at least five lists, because the sizes of
     * entries 2, 3 and 4 are sent as the three count bytes.
     */
    private static List<Byte> dealRowBtPostData ( int currentHeight, int type, List<List<ImagePoint>> postQueue, List<ImagePoint> m430DataQueue, int maxPointCount, boolean zipped )
    {
        int commandSize = postQueue.get ( 2 ).size ();
        int lengthSize = postQueue.get ( 3 ).size ();
        int checkSize = postQueue.get ( 4 ).size ();

        // The row number goes out as two bytes, so row 300 gives high 1 and low 44; rows of 65536
        // or more lose their upper bits.
        byte currentHeightHighVaue = (byte) ( currentHeight / 256 );
        byte currentHeightLowValue = (byte) ( currentHeight % 256 );

        List<Byte> sendData = new ArrayList<Byte>(  );
        if ( m430DataQueue.size () == 0 ) {
            sendData = generateBlankLineData ( type, currentHeightHighVaue, currentHeightLowValue );
        } else if ( m430DataQueue.size () < 6 ) {
            sendData = generateCoordinateData ( m430DataQueue, type, commandSize, lengthSize, checkSize, currentHeightHighVaue, currentHeightLowValue, maxPointCount, zipped );
        } else {
            sendData = generateDataPatternData ( postQueue, type, commandSize, lengthSize, checkSize, currentHeightHighVaue, currentHeightLowValue, maxPointCount, zipped );
        }
        return sendData;
    }

    /**
     * Writes each point's x as two bytes taken from ByteUtil.getHexByOctal, with a zero first byte
     * when x is at most 255. The array is sized from the whole list, so when count is smaller, the
     * pairs past count stay zero and still go into the frame.
     */
    public static byte[] getPointByCoordinates ( List<ImagePoint> pointList, int count )
    {
        byte[] bytes = new byte[pointList.size () * 2];
        count = Math.min ( pointList.size (), count );
        for ( int i = 0; i < count; i++ ) {
            int x = pointList.get ( i ).x;
            byte[] bt = ByteUtil.getHexByOctal ( x );

            if ( x > 255 ) {
                bytes[i * 2] = bt[0];
                bytes[i * 2 + 1] = bt[1];
            } else {
                bytes[i * 2] = 0;
                bytes[i * 2 + 1] = bt[0];
            }


        }
        return bytes;
    }

    /**
     * Frame for a row with no printed points: command 0x84, length 3, then the row's two bytes and
     * the type.
     */
    public static List<Byte> generateBlankLineData ( int type, byte highVaue, byte lowValue )
    {
        List<Byte> sendData = new ArrayList<Byte>();
        sendData.add ( (byte) 0x55 );
        sendData.add ( (byte) 0x55 );
        sendData.add ( (byte) 0x84 ); //指令
        sendData.add ( (byte) 3 ); //长度
        sendData.add ( highVaue );
        sendData.add ( lowValue );
        sendData.add ( (byte) type );
        //校验值: 指令、长度及数据逐字节异或
        sendData.add ( (byte) ( highVaue ^ lowValue ^ type ^ 0x87 ) );
        sendData.add ( (byte) 0xAA );
        sendData.add ( (byte) 0xAA );
        return sendData;

    }

    /**
     * Frame with command 0x83. It carries the row, three count bytes and the type, then two bytes
     * per point from getPointByCoordinates.
     */
    private static List<Byte> generateCoordinateData ( List<ImagePoint> imagePoints, int type, int commandSize, int lengthSize, int checkSize, byte highValue, byte lowValue, int maxPointCount, boolean zipped )
    {
        int lowerHigher = 0;

        byte[] pointCoordinates = getPointByCoordinates ( imagePoints, maxPointCount );

        // Without compression, the three counts are summed and sent as a zero byte followed by the
        // sum's high and low bytes; sizes 200, 90 and 10 give 0, 1, 44.
        if ( !zipped ) {
            lowerHigher = ( commandSize + lengthSize + checkSize );
            commandSize = 0;
            lengthSize = (byte)(lowerHigher / 0x100);
            checkSize = (byte)(lowerHigher % 0x100);
        }

        // The 6 covers the two row bytes, three count bytes and the type. The length is cast to
        // one byte, so more than 249 coordinate bytes wrap it.
        int dataLength = 6 + pointCoordinates.length;
        List<Byte> sendData = new ArrayList<Byte>();

        sendData.add ( (byte) 0x55 );
        sendData.add ( (byte) 0x55 );
        sendData.add ( (byte) 0x83 );
        sendData.add ( (byte) dataLength );
        sendData.add ( highValue );
        sendData.add ( lowValue );


        sendData.add ( (byte) ( commandSize ) );

        sendData.add ( (byte) ( lengthSize ) );
        sendData.add ( (byte) ( checkSize ) );

        sendData.add ( (byte) type );

        // The checksum XORs every byte between the 0x55 header and the check byte itself,
        // including the command and the length.
        byte check = (byte) ( commandSize ^ lengthSize ^ checkSize ^ dataLength ^ type ^ 0x83 ^ highValue ^ lowValue );
        for ( byte b : pointCoordinates ) {
            sendData.add ( (byte) b );
            check ^= b;
        }

        sendData.add ( (byte) check );
        sendData.add ( (byte) 0xAA );
        sendData.add ( (byte) 0xAA );
        return sendData;
    }

    /**
     * Frame with command 0x85. It carries postQueue entry 1 as one flag per point, which
     * ByteUtil.getString converts after padding.
     */
    private static List<Byte> generateDataPatternData ( List<List<ImagePoint>> zippedImageData, int type, int commandSize, int lengthSize, int checkSize, byte highValue, byte lowValue, int maxPointCount, boolean zipped )
    {
        int lowerHigher = 0;
        byte[] pointData = getPointByData ( zippedImageData.get ( 1 ), maxPointCount );
        // Pads the flags with zeros to a multiple of eight (13 flags become 16), so
        // ByteUtil.getString always receives whole groups of eight.
        if ( pointData.length % 8 != 0 ) {
            int paddingBytes = 8 - ( pointData.length % 8 );
            ByteBuffer byteBuffer = ByteBuffer.allocate ( pointData.length + paddingBytes );
            byteBuffer.put ( pointData );
            for ( int i = 0; i < paddingBytes; i++ ) {
                byteBuffer.put ( (byte) 0 );
            }
            pointData = byteBuffer.array ();
        }
        List<Integer> pointCoordinates;
        pointCoordinates = ByteUtil.getString ( pointData );
        // Same count packing as in generateCoordinateData.
        if ( !zipped ) {
            lowerHigher = ( commandSize + lengthSize + checkSize );
            commandSize = 0;
            lengthSize = (byte)(lowerHigher / 0x100);
            checkSize = (byte)(lowerHigher % 0x100);
        }

        int dataLength = 6 + pointCoordinates.size ();
        List<Byte> sendData = new ArrayList<Byte>();

        sendData.add ( (byte) 0x55 );
        sendData.add ( (byte) 0x55 );
        sendData.add ( (byte) 0x85 ); //指令
        sendData.add ( (byte) dataLength ); //长度
        sendData.add ( highValue );
        sendData.add ( lowValue );//当前行
        if ( zipped ) {
            sendData.add ( (byte) commandSize );
            sendData.add ( (byte) lengthSize );
            sendData.add ( (byte) checkSize );

            // Both branches compute the same XOR. The uncompressed branch leaves out commandSize
            // because it is zero there, and XOR with zero changes nothing.
            byte check = (byte) ( commandSize ^ lengthSize ^ checkSize ^ dataLength ^ highValue ^ lowValue ^ 0x85 );
            check = (byte) ( check ^ type );

            sendData.add ( (byte) type );

            for ( int aPointCoordinates : pointCoordinates ) {
                // Only the byte at index 3 of each converted value is sent and folded into the
                // check.
                sendData.add ( ByteUtil.int2ByteArray ( aPointCoordinates )[3] );
                check ^= ByteUtil.int2ByteArray ( aPointCoordinates )[3];
            }
            sendData.add ( (byte) check );
        } else {

            byte expectValue = (byte) ( highValue ^ lowValue ^ 0x85 );
            sendData.add ( (byte) 0 );
            sendData.add ( (byte) lengthSize );
            sendData.add ( (byte) checkSize );
            byte check = (byte) ( expectValue ^ dataLength ^ lengthSize ^ checkSize );
            check = (byte) ( check ^ type );
            sendData.add ( (byte) type );
            for ( int aPointCoordinates : pointCoordinates ) {
                sendData.add ( ByteUtil.int2ByteArray ( aPointCoordinates )[3] );
                check ^= ByteUtil.int2ByteArray ( aPointCoordinates )[3];
            }
            sendData.add ( (byte) check );
        }
        sendData.add ( (byte) 0xAA );
        sendData.add ( (byte) 0xAA );
        return sendData;
    }

    /**
     * Maps points to flags, 1 where gray is 0 and 0 otherwise, and holds min(list size, count)
     * entries. A count of zero yields an empty array, while a negative count throws
     * NegativeArraySizeException.
     */
    public static byte[] getPointByData ( List<ImagePoint> pointList, int count )
    {

        count = Math.min ( pointList.size (), count );
        byte[] point = new byte[count];

        for ( int i = 0; i < count; i++ ) {
            ImagePoint imagePoint = pointList.get ( i );
            if ( imagePoint.gray == 0 ) {
                point[i] = (byte) 1;
            } else {
                point[i] = (byte) 0;
            }
        }
        return point;
    }


    /**
     * Wraps getPacketData's rows in a PageData. dotHeight takes the width and dotWidth the height
     * as passed in, so with isRBT they keep the untrimmed height while lines may hold fewer rows.
     */
    public static PageData generatePageData ( byte[] imgData, int width, int height, boolean isRBT )
    {
        byte[][] packetData = getPacketData ( imgData, width, height, isRBT );

        PageData pageData = new PageData ();
        pageData.dotHeight = width;
        pageData.dotWidth = height;
        pageData.lines = packetData;

        return pageData;
    }

    /**
     * Counts rows from the top whose every byte is -1 (0xFF) and stops at the first row holding
     * any other byte. Leftover bytes short of a full row are ignored, and a width of zero throws
     * ArithmeticException.
     */
    public static int getHeadBlankLine(byte[] data, int width) {
        int size = data.length;
        int count = size / width;

        int blankLine = 0;
        byte[] lineData = new byte[width];
        for (int i = 0; i < count; i++) {
            System.arraycopy(data, i * width, lineData, 0, width);
            boolean isLine = true;
            for (int i1 = 0; i1 < width; i1++) {
                byte pointData = lineData[i1];
                if (pointData != -1) {
                    isLine = false;
                    break;
                }
            }
            if (!isLine) {
                break;
            }
            blankLine++;
        }
        return blankLine;
    }

    //rbt时去除首尾空白行, 再将每行像素按位压缩(0xFF为空白点)
    public static byte[][] getPacketData ( byte[] data, int width, int height, boolean rbt )
    {
        // Tail rows are cut before head rows are counted. For a fully blank image the tail count
        // already covers every row, so the buffer becomes empty, the head count is 0 and height
        // ends at 0, giving no rows.
        if ( rbt ) {
            int tailBlankLine = getTailBlankLine ( data, width );
            if ( tailBlankLine > 0 ) {
                int newLength = data.length - width * tailBlankLine;
                byte[] newBuffer = new byte[newLength];
                System.arraycopy ( data, 0, newBuffer, 0, newLength );
                data = newBuffer;
            }
            int headBlankLine = getHeadBlankLine(data, width);
            if (headBlankLine > 0) {
                int newLength = data.length - width * headBlankLine;
                byte[] newBuffer = new byte[newLength];
                System.arraycopy(data, width * headBlankLine, newBuffer, 0, newLength);
                data = newBuffer;
            }
            // height must match data, since each row copy below reads width bytes at y * width; an
            // input shorter than height * width makes System.arraycopy throw.
            height = height - headBlankLine - tailBlankLine;
        }


        // Same packing as toPackedRows: width 10 gives 16 bits, or 2 bytes per row, with the last
        // 6 bits zero.
        int packetWidth = ( width + 7 ) & ( 0xffffffff - 7 );
        byte[][] output = new byte[height][packetWidth / 8];
        for ( int y = 0; y < height; y++ ) {
            byte[] row = new byte[packetWidth];
            System.arraycopy ( data, y * width, row, 0, width );
            for ( int x = 0; x < width; x++ ) {
                row[x] = ( row[x] == (byte) 0xFF ? (byte) 0 : (byte) 1 );
            }
            for ( int x = width; x < packetWidth; x++ ) {
                row[x] = (byte) 0;
            }
            for ( int i = 0; i < output[y].length; i++ ) {
                byte b = 0;
                for ( int j = 0; j < 8; j++ ) {
                    b |= ( row[i * 8 + j] & 0xFF ) << ( 7 - j );
                }
                output[y][i] = b;
            }
        }
        return output;
    }

    /**
     * Works like getHeadBlankLine but scans from the last full row upward. When the data length is
     * not a multiple of width, these rows are taken from the end and so sit offset from the ones
     * getHeadBlankLine reads.
     */
    public static int getTailBlankLine ( byte[] data, int width )
    {
        int size = data.length;
        int count = size / width;
        int blankLine = 0;
        byte[] lineData = new byte[width];
        for ( int i = 0; i < count; i++ ) {
            System.arraycopy ( data, size - ( i + 1 ) * width, lineData, 0, width );
            boolean isLine = true;
            for ( int i1 = 0; i1 < width; i1++ ) {
                byte pointData = lineData[i1];
                if ( pointData != -1 ) {
                    isLine = false;
                    break;
                }
            }
            if ( !isLine ) {
                break;
            }
            blankLine++;
        }
        return blankLine;
    }
}
