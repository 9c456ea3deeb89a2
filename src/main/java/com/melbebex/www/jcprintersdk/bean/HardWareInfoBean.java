/*
 * Parses a printer's hardware response into transfer settings. It finds a three-byte marker in the
 * bytes and passes its position to a ByteResolveUtil reader for each field. The Wi-Fi packet size
 * and interval are filled only for a WifiChannel and otherwise stay 0.
 */
package com.melbebex.www.jcprintersdk.bean;

import com.melbebex.www.jcprintersdk.PrinterChannel;
import com.melbebex.www.jcprintersdk.WifiChannel;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

public class HardWareInfoBean {

    public int color;
    public int protocol;
    public int singleColorMaxCacheSize;
    public int singlePacketSize;
    public int doubleColorMaxCacheSize;
    public int maxSendSize;
    public int sendInterval;
    public int wifiSendInterval;
    public int wifiMaxSendPacketSize;

    public static HardWareInfoBean resloveHardWareInfo(byte[] bytes, PrinterChannel printerChannel) {
        // Holds the marker's position, or -1 when the marker is absent; every reader below starts
        // from this index.
        int index = DataResloveUtil.getByteIndexOf(bytes,
               new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xb5});
        HardWareInfoBean resultBean = new HardWareInfoBean();
        // Without the marker the method returns null and the bean created above is discarded.
        if (index == -1)return null;
        // Any positive value becomes 1, anything else 0.
        resultBean.color = ByteResolveUtil.resloveSupportColor(bytes, index) > 0 ? 1 : 0;
        resultBean.protocol = ByteResolveUtil.resloveProtocolVersion(bytes, index);
        resultBean.singleColorMaxCacheSize = ByteResolveUtil.resloveSingleColorMaxCacheSize(bytes, index);
        resultBean.singlePacketSize = ByteResolveUtil.reslovePacketSize(bytes, index);
        resultBean.maxSendSize = ByteResolveUtil.resloveSendPacketLength(bytes, index);
        resultBean.sendInterval = ByteResolveUtil.reslovePacketInterval(bytes, index);
        resultBean.doubleColorMaxCacheSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(bytes, index);
        if (printerChannel instanceof WifiChannel) {
            int[] wifiInfo = ByteResolveUtil.resloveWifiPacketSizeAndInterval(bytes, index);
            // A reported zero falls back to 200 for the packet size and to 1 for the interval.
            resultBean.wifiMaxSendPacketSize = wifiInfo[0] == 0 ? 200 : wifiInfo[0];
            resultBean.wifiSendInterval = wifiInfo[1] == 0 ? 1 : wifiInfo[1];
        }
        return resultBean;
    }
}
