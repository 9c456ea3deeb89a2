// Stand-in for an SNBC label printer (a device, not rebuilt): on a stream pair it takes the BPL
// text commands line by line and keeps all it received, and answers the host status query (~HS),
// the print-method query and, after each PRINT, the print-status frame.
package printerdevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StandInSnbcPrinter {
    public String name = "T2-StandIn";
    /** What the printer received, one char per byte. */
    public final StringBuffer received = new StringBuffer();
    public volatile boolean paperOut;
    /** 0 direct thermal, 1 thermal transfer. */
    public volatile int printMethod;
    public volatile int printed;

    public void serve(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                for (int b = in.read(); b != -1; b = in.read()) {
                    received.append((char) b);
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    String command = line.toString(StandardCharsets.ISO_8859_1).trim();
                    line.reset();
                    if (command.equals("~HS")) {
                        out.write(ascii("\u0002030," + (paperOut ? 1 : 0) + ",0,1245,000,0,0,0,000,0,0,0\u0003\r\n"
                                + "\u0002001,0,0,0,1,2,4,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n"));
                    } else if (command.startsWith("~~WN00@eep,r,0D")) {
                        out.write(ascii(String.format("%04X\r\n", printMethod)));
                    } else if (command.startsWith("PRINT")) {
                        printed++;
                        out.write(ascii(String.format("\u0002%-17s\u0003\r\n", printed + " 0 00 00")));
                    }
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        }, "StandInSnbcPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
