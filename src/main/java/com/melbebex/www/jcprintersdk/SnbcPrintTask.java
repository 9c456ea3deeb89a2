/*
 * Drives one SNBC label printer over a Bluetooth channel. commitData stores a page and runs
 * printPage on the calling thread, which checks printer status, sends the bitmap through the
 * PrinterHolder command objects, and reads back a result frame per copy until the copies are done
 * or state leaves printing. startJob must run first, because printPage only loops while state is
 * 1. Pause, resume and cancel coordinate with that loop through state, printStage, aborted and
 * lock. Raw status bits are mapped to SDK error codes by getErrorCode before printing and by
 * analyzeStatus after.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

/**
 * SNBC 打印机打印任务
 */
public class SnbcPrintTask extends AbstractPrintTask {

    /**
     * Read and written directly for status queries and result frames, alongside the command
     * objects from printerHolder.
     */
    public BluetoothConnection channel;
    /**
     * Set once a copy succeeds or fails; cancelPrint polls it to tell whether the print loop
     * reached a stopping point.
     */
    public boolean aborted;
    public PrinterHolder printerHolder;

    public SnbcPrintTask(final PrinterHolder printerHolder, final BluetoothConnection bluetoothConnection) {
        super();
        new Handler();
        this.printerHolder = printerHolder;
        this.channel = bluetoothConnection;
    }

    /**
     * Page being printed; cancelPrint sets it to null so the loop condition in printPage fails on
     * the next pass.
     */
    public PageQuantity currentTask = null;

    //1:页面发送打印中 2:页面打印完成 0:空闲或出错
    public int printStage = 0;

    public boolean needCommitNewData = true;

    @Override
    public boolean cancelJob(final OutputStream outputStream, final InputStream inputStream) {
        return cancelPrint();
    }

    @Override
    public boolean cancelPrint() {
        // Marks the job cancelled and idle, then polls aborted every 5 ms, up to 6000 times (about
        // 30 s), before sending the control command and waking every thread waiting on lock.
        // Returns true only if aborted was seen set in that window.
        super.cancelPrint();
        state = 0;
        currentTask = null;

        /*
         * 等待最多30s：aborted 则返回 true，超时返回 false
         */
        boolean abortedCorrectly = false;
        for (int i = 0; i < 6000; i++) {
            if (aborted) {
                abortedCorrectly = true;
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.getMessage();
            }
        }

        try {
            PrintLog.debug("n4", "cancelPrint", "\u5f00\u59cb\u53d1\u9001\u53d6\u6d88");
            printerHolder.control().unsupportedBarFunction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // State is reset again after the wait, since the print loop may have set it to 4
        // meanwhile.
        state = 0;
        //notify the thread to instantly abort printing
        synchronized (lock) {
            lock.notifyAll();
        }
        PrintLog.debug("n4", "cancelPrint", "end");
        return abortedCorrectly;
    }

    @Override
    public void commitData(final PageQuantity pageQuantity, final String filename, final String jobId) {
        // Printing runs synchronously, so this returns only when the loop in printPage exits.
        currentTask = pageQuantity;
        printPage();
    }

    public final void printPage() {
        final Bitmap bitmap = (Bitmap) this.currentTask.payload;
        // Bitmap size is converted to mm at 8 dots per mm and truncated, so 400 × 240 pixels gives
        // 50 × 30; these values feed the sign check below.
        final int widthPx = (int) getRatio(bitmap.getWidth(), getDotsPerMm());
        final int heightPx = (int) getRatio(bitmap.getHeight(), getDotsPerMm());
        int nPrnWidth = widthPx;
        int nPrnHeight = heightPx;
        if (nPrnWidth < 0 || nPrnHeight < 0) {
            reportError(1540);
            return;
        }

        //Check printer status
        byte[] status = new byte[2];
        Arrays.fill(status, (byte) 0);
        // A failed status query reports 5632, and a set status bit reports its mapped code. Both
        // cases leave state at 4 and send nothing to the printer.
        int ret = readStatus(status);
        //exception occurs
        if (ret != 0) {
            state = 4;
            notifyError(5632);
            return;
        }
        //return failed status
        ret = getErrorCode(status);
        if (ret != 0) {
            state = 4;
            notifyError(ret);
            return;
        }

        needCommitNewData = true;
        PageQuantity task;
        // Each pass prints one copy. The loop ends when the task is finished, when cancel clears
        // currentTask, or when state leaves 1 through pause or an error.
        while ((task = currentTask) != null && !task.isFinished() && state == 1) {
            PrintLog.debug("n4", "printPage", "begin");
            synchronized (lock) {

                // State may have turned to paused between the loop check and taking lock; in that
                // case one waiting thread is woken and the loop stops.
                if (state == 2) {
                    lock.notify();
                    break;
                }
                printStage = 1;

                PrintLog.debug("n4", "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    // Command failures are swallowed here; the outcome is judged only by the
                    // result frame read next.
                    printerHolder.control().unsupportedCommand();
                    printerHolder.config().setPrinterDirection(PrinterDirection.Normal);
                    printerHolder.editor().setLabelLayout(bitmap.getWidth(), bitmap.getHeight());
                    printerHolder.editor().printBitmap(0, 0, bitmap);
                    printerHolder.control().printForm(1, 1);
                } catch (Exception exception) {
                }


                try {
                    int[] page = new int[1];
                    int[] flag = new int[1];
                    byte[] statusBytes = new byte[2];
                    Arrays.fill(statusBytes, (byte) 0);
                    // ret 0 with flag 0 means the copy printed. A nonzero flag or a failed read
                    // maps the returned status bytes through analyzeStatus. Any exception,
                    // including a parse failure inside readPrinterStatus, reports 5632.
                    ret = readPrinterStatus(page, flag, statusBytes);
                    if (ret == 0) {
                        if (flag[0] == 0)//打印成功
                        {
                            onPrintSuccess();
                            // Waiting briefly releases lock, so pausePrint or cancelPrint can take
                            // it between copies.
                            lock.wait(10);
                        } else//打印过程中失败
                        {
                            aborted = true;
                            state = 4;
                            notifyError(analyzeStatus(statusBytes));
                        }

                    } else {
                        PrintLog.debug("n4", "printPage", "nReturn" + ret + "   Status: " + "  Status[0] " + statusBytes[0] + "  Status[1] " + statusBytes[1]);
                        needCommitNewData = true;
                        aborted = true;
                        printStage = 0;
                        state = 4;
                        notifyError(analyzeStatus(statusBytes));
                    }

                } catch (Exception ex) {
                    aborted = true;
                    ex.printStackTrace();
                    printStage = 0;
                    state = 4;
                    notifyError(5632);
                }
            }
            PrintLog.debug("n4", "printPage", "end");
        }
        PrintLog.debug("n4", "printPage", "exit print loop");
    }

    /**
     * Later checks override earlier ones, so the last matching bit wins and status[1] takes
     * priority over status[0]; with no bit set the result is 5632. For example, status[0] = 0x05
     * first sets 1794 from bit 0, then 256 from bit 2, and returns 256.
     */
    public int analyzeStatus(byte[] status) {
        PrintLog.info("SNBCPrintTask", "StateAnalysis", "status " + ByteUtil.toHex(status));
        int returnValue = 5632;
        if ((status[0] & 1) == 1)
            returnValue = 1794;
        else {
            returnValue = 5632;
        }


        if ((status[0] & 2) == 2)
            returnValue = 5632;


        if ((status[0] & 4) == 4)
            returnValue = 256;

        if ((status[0] & 8) == 8)
            returnValue = 512;

        if ((status[0] & 16) == 16)
            returnValue = 768;

        if ((status[0] & 32) == 32)
            returnValue = 2048;

        if ((status[1] & 1) == 1)
            returnValue = 3584;
        if ((status[1] & 2) == 2) {
            returnValue = 2048;
        }

        return returnValue;
    }

    /**
     * Fixed resolution of 8 dots per mm, used by mm2Pix and printPage.
     */
    public int getDotsPerMm() {
        return 8;
    }

    public void onPrintSuccess() {
        PrintLog.info("SNBCPrintTask", "onPrintSuccess", "onPrintSuccess");
        // Marks the page stage done so the printStage wait in pausePrint ends, then counts one
        // copy off the task and reports its page index and printed count.
        aborted = true;
        printStage = 2;
        needCommitNewData = true;
        PageQuantity task = currentTask;
        if (task != null) {
            task.decrementRemain();
            if (callback != null) {
                PrintLog.info("SNBCPrintTask", "onPrintSuccess", "detong print task onProgress " + task.toString());
                OnPrintProgress progress = new OnPrintProgress();
                progress.pageIndex = task.getPageIndex();
                progress.quantityIndex = task.getPrintedCount();
                callback.sdkCallback(progress);
            }
        }
    }

    @Override
    public boolean endJob(final OutputStream outputStream, final InputStream inputStream) {
        PrintLog.debug("n4", "endJob", "end");
        try {
            // A send failure is ignored; the job always ends idle and returns true.
            printerHolder.control().unsupportedBarFunction();
        } catch (Exception ex) {
        }
        state = 0;
        return true;
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return currentTask;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up to a whole dot, ignoring fractions under 1e-10 left by floating point. For
        // example, 1.3 mm gives 10.4 and then 11, while 2 mm gives exactly 16.
        double result = mm * getDotsPerMm();
        double floorValue = Math.floor(result);
        double delta = result - floorValue;//检测有没有小数，有的话进一位
        if (delta >= 0.0000000001) {
            result = (int) result + 1;
        }
        return (int) result;
    }

    @Override
    public void resume(final InputStream i, final OutputStream o) {
        // If already printing, only the resume event is sent. Otherwise state goes back to 1, the
        // event is sent and one thread waiting on lock is woken.
        if (state == 1) {
            if (callback != null) {
                OnPrintResume onPrintResume = new OnPrintResume(true);
                callback.sdkCallback(onPrintResume);
            }
        } else {
            state = 1;
            if (callback != null) {
                OnPrintResume onPrintResume = new OnPrintResume(true);
                callback.sdkCallback(onPrintResume);
            }
            PrintLog.debug("SNBCPrintTask", "resume", "resume  true");
            //notify the thread to continue working.
            synchronized (lock) {
                PrintLog.debug("SNBCPrintTask", "resume", "resume  notify");
                lock.notify();
            }
        }
    }

    @Override
    public void startJob(@NonNull final GlobalCallback callback, final InputStream i, final OutputStream o) {
        // Resets the flags a previous job left set; state 1 is what lets the loop in printPage
        // run.
        this.callback = callback;
        aborted = false;
        state = 1;
        cancelled = false;
    }

    /**
     * 根据状态字节返回错误码，无错误时返回0
     *
     * @param state 状态字节
     */
    public int getErrorCode(byte[] state) {
        // Bits are checked in the order 1, 0, 2, 3, 5, and the first match wins. Bit 4 is not
        // mapped, so 0x10 alone returns 0, while 0x03 returns 256.
        if ((state[0] & 2) == 2)
            return 256;
        if ((state[0] & 1) == 1)
            return 512;
        if ((state[0] & 4) == 4)
            return 2304;
        if ((state[0] & 8) == 8)
            return 1792;
        if ((state[0] & 32) == 32)
            return 3584;
        return 0;
    }

    /**
     * 查询打印机状态写入 status[0]，读写异常时返回5
     *
     * @param status
     */
    public int readStatus(byte[] status /*output*/) {
        // Earlier content is cleared so a failed query leaves zeros. I/O failure or interruption
        // returns 5; parse exceptions from queryStatus are not caught here.
        Arrays.fill(status, (byte) 0);

        try {
            return this.queryStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 5;
        }

    }

    public final void notifyError(int code) {
        // Setting aborted lets a pending cancelPrint return true.
        aborted = true;
        if (callback != null) {
            OnPrintError onPrintError = new OnPrintError();
            onPrintError.errorCode = code;
            callback.sdkCallback(onPrintError);
        }
    }

    /**
     * 设置打印浓度，范围0-30
     */
    public int setDensity(int density) {
        // The range is 0 to 30. An out-of-range value returns -3 without sending anything, and an
        // I/O failure returns -1.
        if (density < 0 || density > 30) {
            return -3;
        }
        try {
            printerHolder.config().setPrintDensity(density);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    public int readPrinterStatus(
            int[] page /*output*/,
            int[] printflag /*output*/,
            byte[] Status /*output*/) {
        //为页面准备缓冲区
        byte[] buf = new byte[256];
        Arrays.fill(buf, (byte) 0);

        // Outputs must hold at least one page, one flag and two status bytes; otherwise the call
        // returns -2.
        if (page.length < 1 || printflag.length < 1 || Status.length < 2) {
            return -2;
        }

        int nRead = 0;
        try {
            Calendar start = Calendar.getInstance();
            // Polls every 100 ms for a single 21-byte frame that starts with 2 and ends with 0x0A,
            // giving up after more than 6 s. Read errors end the loop and fall through to the
            // frame check.
            while (true) {

                Calendar cur = Calendar.getInstance();

                nRead = channel.read(buf);
                long tick = cur.getTimeInMillis() - start.getTimeInMillis();
                if ((nRead == 21 && buf[0] == 2 && buf[20] == 0xA) || tick > 6000)
                    break;

                Thread.sleep(100);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] data = new byte[17];
        Arrays.fill(data, (byte) 0);
        // The 17 bytes after the start byte are read as text with four space-separated fields:
        // page, flag and two hex status bytes. For example, "3 0 05 00" gives page 4, flag 0 and
        // status 0x05, 0x00. A number that fails to parse throws to the caller.
        if (nRead == 21 && buf[0] == 2 && buf[20] == 0xA) {
            System.arraycopy(buf, 1, data, 0, 17);
        } else
            return -1;


        String[] strArray = new String(data).split(" ");
        if (strArray.length != 4)
            return -1;

        printflag[0] = Integer.valueOf(strArray[1]);
        //printflag 为0时页号需要 +1
        if (0 == printflag[0]) {
            page[0] = Integer.valueOf(strArray[0]) + 1;
        } else {
            page[0] = Integer.valueOf(strArray[0]);
        }
        // Only the first two hex digits of each status field are used.
        Status[0] = hexToBytes(strArray[2])[0];
        Status[1] = hexToBytes(strArray[3])[0];
        return 0;
    }

    /**
     * Modes 1, 2 and 3 select web, mark and continuous sensing and store 2, 3 and 0 in paperMode.
     * A failed send is ignored for modes 1 and 2, while for mode 3 it stores 3. Any other value
     * returns -3 and leaves paperMode unchanged.
     */
    public int setPaperMode(int infoMode) {
        int newMode;
        switch (infoMode) {
            case 1:
                try {
                    printerHolder.config().setPaperMode(PaperMode.WebSensing);
                } catch (Exception ex2) {
                }
                newMode = 2;
                break;
            case 2:
                try {
                    printerHolder.config().setPaperMode(PaperMode.MarkSensing);
                } catch (Exception ex2) {
                }
                newMode = 3;
                break;
            case 3:
                try {
                    printerHolder.config().setPaperMode(PaperMode.Continue);
                    newMode = 0;
                } catch (Exception ex2) {
                    newMode = 3;
                }
                break;
            default:
                return -3;
        }

        paperMode = newMode;
        return 0;
    }

    @Override
    public void pausePrint() {
        // From the error state the task moves to paused, and one thread waiting on lock is woken.
        if (state == 4) {
            state = 2;
            synchronized (lock) {
                lock.notify();
            }
            needCommitNewData = true;
            if (callback != null) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
            }
        } else {
            // Otherwise it waits up to about 30 s, in 5 ms steps, while a copy is in flight
            // (printStage 1), so the pause lands between copies. Taking lock then also waits for
            // printPage to release it, and the loop in printPage exits once it sees state 2.
            int execCount = 0;
            while (printStage == 1) {
                execCount++;
                if (execCount > 6000)
                    break;
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {

                }
            }

            state = 2;
            PrintLog.debug("SNBCPrintTask", "pausePrint", "pause  begin");

            synchronized (lock) {
                PrintLog.debug("SNBCPrintTask", "pausePrint", "pause  true");
                if (callback != null) {
                    OnPrintPause onPrintPause = new OnPrintPause(true);
                    callback.sdkCallback(onPrintPause);
                }
            }
        }
    }

    @Override
    public int getPrintWidth() {
        // Widest printable bitmap in dots; generatePageData rejects wider crops.
        return 832;
    }

    /**
     * @return 上、左、下、右四个方向的偏移量，仅左侧有裁切
     */
    @Override
    public int[] getMargins(int start, int widthPx, int heightPx, int dpi) {
        // Only the left margin is set, taken from BitmapFileUtils.getTrimming for the image
        // against the 832-dot width; top, bottom and right are always 0.
        int turnOver = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        int offset = BitmapFileUtils.getTrimming(start, widthPx, heightPx, turnOver, getPrintWidth());
        return new int[]{0, offset, 0, 0};
    }


    public final int queryStatus(byte[] status) throws IOException, InterruptedException {
        if (status.length < 1) {
            return 1;
        }

        int nRead = 0;
        // Stale bytes are dropped before the ~HS status request, so the reply read next belongs to
        // it.
        channel.clearBuffer();
        byte[] buffer = new byte[256];
        channel.write(new String("~HS\r\n"));

        Calendar start = Calendar.getInstance();

        //循环读取，直到收到完整状态或超时
        while (true) {

            Calendar cur = Calendar.getInstance();
            nRead = channel.read(buffer);
            long tick = cur.getTimeInMillis() - start.getTimeInMillis();
            // Only the count of the latest read is tested, not a running total. The reply must
            // arrive as exactly 82 bytes in one read within about 2 s, or the query returns 1.
            if (nRead >= 82 || tick > 2000)
                break;

            Thread.sleep(100);
        }

        if (nRead != 82) {
            return 1;
        }

        String strStatus = new String(buffer);
        String[] statusLines = strStatus.split("\r\n");
        if (statusLines.length < 2) {
            return 1;
        }

        String[] statusLine1 = statusLines[0].split(",");
        if (statusLine1.length < 11) {
            return 1;
        }

        String[] statusLine2 = statusLines[1].split(",");
        if (statusLine2.length < 10) {
            return 1;
        }

        // Counting fields from 0, each flag equal to 1 sets one bit. Bit 0 comes from first-row
        // field 1, bit 1 from second-row field 2, bit 2 from first-row field 4, bit 3 from
        // first-row field 11 without its last character, bit 4 from first-row field 2, and bit 5
        // from second-row field 3.
        status[0] = 0;
        if (Integer.valueOf(statusLine1[1]) == 1)
            status[0] |= 0x01;
        if (Integer.valueOf(statusLine2[2]) == 1)
            status[0] |= 0x02;
        if (Integer.valueOf(statusLine1[4]) == 1)
            status[0] |= 0x04;
        if (Integer.valueOf(new String(statusLine1[11]).substring(0, statusLine1[11].length() - 1)) == 1)
            status[0] |= 0x08;
        if (Integer.valueOf(statusLine1[2]) == 1)
            status[0] |= 0x10;
        if (Integer.valueOf(statusLine2[3]) == 1)
            status[0] |= 0x20;

        return 0;
    }

    /**
     * Reads two characters per byte, case-insensitive, so "0a" gives 10. An odd final character is
     * dropped, and null or empty input returns null.
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }

        hexStr = hexStr.toUpperCase();

        int len = hexStr.length() / 2;
        char[] hexChars = hexStr.toCharArray();
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            int p = 2 * i;
            result[i] = (byte) (hexCharToNibble(hexChars[p]) << 4 | hexCharToNibble(hexChars[p + 1]));
        }

        return result;
    }

    /**
     * Returns -1 for a non-hex character. In hexToBytes that value sign-extends, so a bad high
     * digit gives 0xF0 combined with the low digit, and a bad low digit gives 0xFF.
     */
    public static byte hexCharToNibble(char value) {
        return (byte) "0123456789ABCDEF".indexOf(value);
    }
}
