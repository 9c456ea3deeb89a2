/*
 * Builds text commands framed by STX, SOH, CR and LF characters and writes them to the single
 * PrinterConnection held by the outer object. Each inner class implements one printer API
 * interface. All of them reach the outer fields connection, copyCount, pitch and gap, so they act
 * on the same printer and share layout state. setLabelLayout stores its start row into gap, and
 * printBitmap later adds gap to pitch to step the y position of every copy after the first, so the
 * layout should be set before bitmaps are printed.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrintMethod;
import com.snbc.sdk.barcode.enumeration.PrintMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;
import com.snbc.sdk.exception.BarFunctionNoSupportException;
import com.snbc.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

public class BplCommands {

    /**
     * Control characters placed in front of commands: STX starts the setting and layout commands,
     * and SOH starts the one sent before bitmap records.
     */
    public static char SOH = 0x01;
    public static char STX = 0x02;
    public static char CR = 0x0D;
    public static char LF = 0x0A;

    /**
     * Together with copyCount, pitch sets the Kw offset in setLabelLayout, and pitch plus gap is
     * the y step between bitmap copies; both start at 0.
     */
    public int pitch;
    public int gap;

    public class PrinterSettings implements PrinterSettingsApi{

        @Override
        public void setPrintDensity(int value) throws IOException {
            // Only the upper end is clamped, so %02d writes 7 as "H07" and keeps the minus sign on
            // a negative value.
            if (value > 30)
                value = 30;

            String cmd = String.format("H%02d\r\n", value);
            connection.write( cmd);
        }

        @Override
        public void setPrinterDirection(PrinterDirection direction) throws IOException {

            if (direction == PrinterDirection.Normal){
                String cmd = String.format(STX +"u0\r\n");
                connection.write( cmd);
            }
            else if(direction == PrinterDirection.Rotation180) {
                String cmd = String.format(STX +"u1\r\n");
                connection.write( cmd);
            }
            else{
                // Any other direction, null included, is rejected before anything is written.
                throw new IllegalArgumentException();
            }
        }

        @Override
        public void setPaperMode(PaperMode mode) throws IOException {

            // Both bytes are written as lowercase hex, so Continue sends "j24040" after STX and
            // any other mode, null included, sends "j24000".
            int high = 0x40;
            int low = 0x00;
            if (mode == PaperMode.Continue)
                low = (0x40);

            String cmd = String.format("%cj2%02x%02x%c%c", STX, high, low, CR, LF);
            connection.write( cmd);
        }
    }

    public class PageSettings implements FormApi {

        @Override
        public void printForm(int labelCount, int copyCount) throws IOException {

            if (labelCount < 0)
                throw new IllegalArgumentException();

            // Zero is accepted; a count of 3 gives "Q0003" followed by the E line.
            String xStr = String.format("Q%04d\r\n"+"E\r\n", labelCount );
            connection.write( xStr);
        }
        @Override
        public void unsupportedCommand() throws IOException {

            throw new IOException("Not Supported");
        }
        @Override
        public void unsupportedBarFunction() throws BarFunctionNoSupportException {

            throw new BarFunctionNoSupportException("Not Supported");
        }
    }

    public class FormSettings implements FeedApi {

    }

    public class ImagePrinter implements ImageApi {

        @Override
        public void setLabelLayout(int startRow, int rowCount) throws IOException {

            // STX N goes out first, ahead of the offset, row count, L and A2 lines.
            connection.write( STX +"N\r\n");

            // Example: pitch 10, copyCount 2 and startRow 5 give 10*1 + 5*2 = 20, which is sent as
            // "Kw0020".
            int kWwwIndex = (0 + pitch * (copyCount-1)) + (startRow * copyCount);
            connection.write( String.format(STX+"Kw%04d\r\n" + STX+"c%04d\r\n" + STX+"L\r\n" + "A2\r\n", kWwwIndex, rowCount));
            // The start row becomes the gap that printBitmap adds between copies.
            setGap(BplCommands.this, startRow);
        }

        @Override
        public void printBitmap(int y, int x, Bitmap bitmap) throws IOException, InterruptedException {

            if (bitmap == null)
                throw new IllegalArgumentException();

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Rows are padded to a multiple of 32 dots. A width of 100 gives w 128, so each row is
            // 16 bytes and the buffer is 16*height bytes.
            int w = (width + 31) / 32 * 32;
            int nFilesize = w / 8 * height;
            byte[] pagedata = new byte[nFilesize];
            Arrays.fill(pagedata, (byte)0);

            BitmapConverter bitmapConverter = new BitmapConverter();

            // A negative result from the converter is treated as bad input; otherwise every byte
            // is then inverted, flipping every dot.
            if (bitmapConverter.convert(bitmap, pagedata)<0)
                throw new IllegalArgumentException();

            for( int i = 0 ;i < nFilesize ;i++)
                pagedata[i]=(byte) ~pagedata[i];

            byte bit[] = {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01};
            int bytesPerRow = w / 8;
            // Clears the padding columns, from width up to the padded width, in each row, with bit
            // 7 of a byte as its leftmost dot; for width 100 that is dots 100 to 127.
            for( int i= 0 ;i < height; i++)
                for( int j = width; j < bytesPerRow * 8; j++) {
                    byte value = pagedata[j / 8 + i * bytesPerRow];
                    value &= ~bit[j & 7];
                    pagedata[j / 8 + i * bytesPerRow] = value;
                }

            // Rows are swapped top to bottom so the image is sent in reverse row order.
            for(int i= 0 ;i < height / 2; i++){
                byte[] tmp = new byte[bytesPerRow];
                int idx = (height - i - 1) * bytesPerRow;
                System.arraycopy(pagedata,idx,tmp,0,bytesPerRow);
                System.arraycopy(pagedata,i * bytesPerRow,pagedata,idx,bytesPerRow);
                System.arraycopy(tmp,0,pagedata,i * bytesPerRow,bytesPerRow);
            }

            Thread.sleep(50);

            // SOH 68 comes before the image records, and STX 72 after the loop follows them.
            connection.write( getSoh()+"68\r\n");

            for(int i= 0 ;i < copyCount; i++) {


                if (i > 0) {

                    // Example: start y 10, pitch 200 and gap 5 give 10, 215 and 420 for three
                    // copies.
                    y = y + getPitch(BplCommands.this) + getGap(BplCommands.this); //第2張圖的坐標 = 第1張圖坐標 + pitch + gap
                }


                connection.write(String.format("1Y11001%04d%04d"+CR, x, y));

                byte[] header = new byte[4];
                // The header holds the padded width in dots and then the height, each as low byte
                // then high byte: 128 dots and 300 rows give 0x80 0x00 0x2C 0x01.
                header[0] = (byte) (bytesPerRow * 8 % 256);
                header[1] = (byte) (bytesPerRow * 8 / 256);
                header[2] = (byte) (height % 256);
                header[3] = (byte) (height / 256);

                connection.write(header);
                connection.write(pagedata);
                connection.write("\r\n");
            }

            connection.write(STX+"72\r\n");
        }
    }

    public class PrintMethodApi implements PrintMethodInfoApi{

        @Override
        public PrintMethod getPrintMethod() throws BarFunctionNoSupportException {

            throw new BarFunctionNoSupportException("Not Supported");
        }
    }

    public class EmptyPrintSettings implements StatusApi { }




    public static BplCommands create(PrinterConnection connection) {
        return new BplCommands(connection);
    }

    public PrinterConnection connection = null;
    /**
     * copyCount defaults to 1, so printBitmap sends one copy and the setLabelLayout offset reduces
     * to startRow.
     */
    public int copyCount = 1;

    public BplCommands(PrinterConnection conn) {
        PrnUnit prnUnit = PrnUnit.Dot;
        gap = 0;
        pitch = 0;
        PrintMode printMode = PrintMode.Rewind;
        connection = conn;
    }

    /**
     * These static accessors take the instance as an argument; the inner classes call them with
     * BplCommands.this.
     */
    public static PrinterConnection getConnection(BplCommands aBplCommands) {
        return aBplCommands.connection;
    }

    public static int getCopyCount(BplCommands aBplCommands) {
        return aBplCommands.copyCount;
    }

    public static void setGap(BplCommands aBplCommands,int start) {
        aBplCommands.gap = start;
    }

    public static int getGap(BplCommands aBplCommands) {
        return aBplCommands.gap;
    }
    public static int getPitch(BplCommands aBplCommands) {
        return aBplCommands.pitch;
    }

    public static char getSoh() {
        return SOH;
    }
    public static char getStx() {
        return STX;
    }

    public static char getCr() {
        return CR;
    }

    public static char getLf() {
        return LF;
    }

    @Override
    public String toString() {
        return new String("BPLA");
    }

}
