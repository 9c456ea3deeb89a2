/*
 * Builds text commands for a label printer and writes them over a PrinterConnection. The outer
 * object holds the connection and the layout state that the inner classes share: copies, labelGap
 * and positionOffset, read through static accessors. ImageDrawer.setLabelLayout stores the label
 * width in positionOffset, and printBitmap uses it to place each extra copy side by side, so the
 * layout should be set before bitmaps are drawn. queryInt sends a query and parses a hex reply,
 * which PrintMethodReader uses. The settings classes send one-line configuration commands, and
 * PrintFormControl ends a label with FORM and a PRINT command.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrintMethod;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;
import com.snbc.sdk.exception.BarFunctionNoSupportException;
import com.snbc.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

public class BplPrinter {
    public PrinterConnection connection = null;
    /**
     * Number of side-by-side copies that setLabelLayout and printBitmap lay out; 1 means a single
     * image.
     */
    public int copies = 1;
    /**
     * Dots left between neighbouring copies; it is added to each copy's x shift after the first.
     */
    public int labelGap = 0;
    /**
     * Set to the label width by setLabelLayout; printBitmap adds it to x for each copy after the
     * first.
     */
    public int positionOffset;
    public static int getPositionOffset(BplPrinter printer) {
        return printer.positionOffset;
    }

    public static void setPositionOffset(BplPrinter printer, int positionOffset) {
        printer.positionOffset = positionOffset;
    }

    public static PrinterConnection getConnection(BplPrinter printer) {
        return printer.connection;
    }

    public static int getCopies(BplPrinter printer) {
        return printer.copies;
    }

    public static int getLabelGap(BplPrinter printer) {
        return printer.labelGap;
    }

    @Override
    public String toString() {
        return "BPLC";
    }
    public BplPrinter(PrinterConnection conn) {
        PrnUnit unit = PrnUnit.Dot;
        connection = conn;
    }

    public static BplPrinter create(PrinterConnection conn) {
        return new BplPrinter(conn);
    }

    public class PrinterSettings implements PrinterSettingsApi {
        @Override
        public void setPaperMode(PaperMode mode) throws IOException {
            // WebSensing maps to mode W and Continue to N; any other mode, including null, sends
            // M.
            String command = mode == PaperMode.WebSensing ? "! U1 MN W 0\r\n" : mode == PaperMode.Continue ? "! U1 MN N 0\r\n" : "! U1 MN M 0\r\n";
            BplPrinter.getConnection(BplPrinter.this).write(command);
        }

        @Override
        public void setPrintDensity(int density) throws IOException {
            // Maps density to a tone value: 30 or more gives 200, 0 or less gives -99, and
            // anything between gives density*10-100, so 15 becomes 50.
            int modeValue = density>=30? 200 : (density <=0 ?-99: (density*10-100));
            String command = String.format("! U1 TONE %d\r\n",modeValue);
            getConnection(BplPrinter.this).write(command);
        }

        @Override
        public void setPrinterDirection(PrinterDirection direction) throws IOException {
            String command = direction == PrinterDirection.Normal?
                    /*正面打印*/"! U1 PRINT-ORIENT N\r\n" :
                    /*反面打印*/"! U1 PRINT-ORIENT I\r\n";
            getConnection(BplPrinter.this).write(command);
        }
    }
    public class PrintFormControl implements FormApi {
        @Override
        public void printForm(int labelSize, int printModel) throws IOException {
            // Both branches send FORM first; a printModel of 0 selects PRINT90 and any other value
            // selects plain PRINT.
            if (printModel == 0) {
                getConnection(BplPrinter.this).write("FORM\r\n");
                getConnection(BplPrinter.this).write("PRINT90\r\n");
            } else {
                getConnection(BplPrinter.this).write("FORM\r\n");
                getConnection(BplPrinter.this).write("PRINT\r\n");
            }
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

    public class PrintMethodReader implements PrintMethodApi {
        @Override
        public PrintMethod getPrintMethod() throws IOException {
            String command = "~~WN00@eep,r,0D,0,1~";
            int value = queryInt(command);
            // The parsed number is used as an index into PrintMethod's declaration order.
            return PrintMethod.values()[value];
        }
    }

    /**
     * Writes the command and a CRLF, then reads up to CRLF and parses four ASCII hex digits as an
     * int, for example "001F" gives 31; an empty read throws IllegalArgumentException.
     */
    public int queryInt(String command) throws IOException {
        connection.write(command);
        connection.write("\r\n");

        byte[] temp = new byte[1024];
        int len = connection.readUntil(temp, "\r\n");

        if (len <= 0) {
            throw new IllegalArgumentException();
        }

        // The reply carries a 4-digit hex value
        byte[] buf = new byte[4];
        if (len > 6) {
            // For replies longer than 6 bytes, takes the four bytes that end two before len, so
            // len 10 copies bytes 4 to 7.
            System.arraycopy(temp, len - 6, buf, 0, 4);
        } else {
            System.arraycopy(temp, 0, buf, 0, 4);
        }
        return Integer.valueOf(new String(buf), 16);
    }


    public class ImageDrawer implements ImageApi {

        public void sendCommand(int arg1, int arg2, int arg3, int arg4, int arg5) throws IOException {
            String cmd = String.format("! %d %d %d %d %d\r\n", arg1, arg2, arg3, arg4, arg5);
            getConnection(BplPrinter.this).write(cmd);
        }

        @Override
        public void setLabelLayout(int width, int height) throws IOException {
            // Total print width is copies*width plus a gap between each pair, so 3 copies of 200
            // dots with a 16-dot gap give 632.
            int labelGaps = (getCopies(BplPrinter.this) - 1) * getLabelGap(BplPrinter.this);
            int totalWidth = labelGaps + width * getCopies(BplPrinter.this);

            sendCommand(0, 200, 200, height, 1);
            getConnection(BplPrinter.this).write(String.format("IN-DOTS\r\nPW %d\r\n", totalWidth));
            getConnection(BplPrinter.this).write(String.format("PH %d\r\n", height));

            setPositionOffset(BplPrinter.this, width);
        }

        @Override
        public void printBitmap(int x, int y, Bitmap image) throws IOException {
            if (image == null) {
                throw new IllegalArgumentException();
            }

            int width = image.getWidth();
            int height = image.getHeight();

            // Rows are padded up to a multiple of 32 bits, so a width of 100 becomes 128 bits, or
            // 16 bytes per row.
            int row_width = (width + 31) / 32 * 32;
            int bitmap_len = row_width / 8 * height;
            byte[] bmp = new byte[bitmap_len];

            Arrays.fill(bmp, (byte) (0));
            byte[] ss = new byte[bitmap_len * 2];
            byte[] hex = new byte[]{(byte) ('0'), (byte) ('1'), (byte) ('2'), (byte) ('3'), (byte) ('4'),
                            (byte) ('5'), (byte) ('6'), (byte) ('7'), (byte) ('8'), (byte) ('9'), (byte) ('A'),
                            (byte) ('B'), (byte) ('C'), (byte) ('D'), (byte) ('E'), (byte) ('F')};

            BitmapConverter converter = new BitmapConverter();
            int ret = converter.convert(image, bmp);

            if (ret < 0) {
                throw new IllegalArgumentException();
            }

            for (int i = 0; i < bitmap_len; i++) {
                // Inverts every bit of the converter output before masking and hex encoding.
                bmp[i] = (byte) (~bmp[i]);
            }

            // Clear the padding bits past the image width in each row
            byte[] temp2 = {0x7F, (byte) 0xBF, (byte) 0xDF, (byte) 0xEF, (byte) 0xF7, (byte) 0xFB, (byte) 0xFD, (byte) 0xFE};
            for (int y1 = 0; y1 < height; y1++) {
                for (int x2 = width; x2 < row_width; x2++) {
                    // Each mask clears one bit, most significant first; at x2 = 100 it clears bit
                    // 3 of byte 12 in that row with 0xF7.
                    bmp[y1 * row_width / 8 + x2 / 8] &= temp2[x2 % 8];
                }
            }

            // Rows are swapped pairwise to flip the image vertically: row i with row height-i-1.
            for (int i = 0; i < height / 2; i++) {
                byte[] temp = new byte[row_width / 8];
                System.arraycopy(bmp, (height - i - 1) * row_width / 8, temp, 0, row_width / 8);
                System.arraycopy(bmp, i * row_width / 8, bmp, (height - i - 1) * row_width / 8, row_width / 8);
                System.arraycopy(temp, 0, bmp, i * row_width / 8, row_width / 8);
            }

            for (int i = 0; i < bitmap_len; i++) {
                // Each byte becomes two ASCII hex digits, high nibble first, which is why ss is
                // twice bitmap_len.
                ss[i * 2] = hex[(byte) ((bmp[i] & 0xF0) >> 4)];
                ss[i * 2 + 1] = hex[(byte) (bmp[i] & 0x0F)];
            }

            for (int copy = 0; copy < getCopies(BplPrinter.this); copy++) {
                if (copy > 0) {
                    int label_gap = getLabelGap(BplPrinter.this);
                    // Shifts each later copy right by gap plus label width: with width 200, gap 16
                    // and x 0, copies land at 0, 216 and 432.
                    x += label_gap + getPositionOffset(BplPrinter.this);
                }
                // EG takes bytes per row, row count and position, followed by the hex image data
                // and a CRLF.
                getConnection(BplPrinter.this).write(String.format("EG %d %d %d %d ", row_width / 8, height, x, y));
                getConnection(BplPrinter.this).write(ss);
                getConnection(BplPrinter.this).write(new String("\r\n"));
                String.format("Data Length is %d", ss.length);
            }
        }
    }

    public class FeedControl implements FeedApi {
    }

    public class StatusControl implements StatusApi {
    }
}
