/*
 * Holds the paper measurements for the loaded media, with each length kept both in pixels and in
 * millimetres, plus the paper type, the direction and a state code for the command that produced
 * them. The full constructor fills every field in one call, while the no-argument one sets only
 * state to -3. toString lists all eleven values for logging.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PaperInfo {
    public int state;                         // 指令执行 返回状态
    public int gapHeightPixel;                // 间隙高度 (像素)
    public int totalHeightPixel;                // 总高度 (像素)
    public int paperType;                     // 纸张类型
    public float gapHeight;                     // 间隙高度 (mm)
    public float totalHeight;                     // 总高度 (mm)
    public int paperWidthPixel;               // 纸张宽度 (像素)
    public float paperWidth;                    // 纸张宽度 (mm)
    public int direction;                     // 方向
    public int tailLengthPixel;               // 尾部长度  (像素)
    public float tailLength;         // 尾部长度  (mm)

    /**
     * Copies the eleven arguments straight into the fields in declaration order, with no
     * conversion or range checks. The caller must therefore pass pixel and millimetre values that
     * already agree.
     */
    public PaperInfo(int state, int gapHeightPixel, int totalHeightPixel, int paperType, float gapHeight, float totalHeight, int paperWidthPixel, float paperWidth, int direction, int tailLengthPixel, float tailLength) {
        this.state = state;
        this.gapHeightPixel = gapHeightPixel;
        this.totalHeightPixel = totalHeightPixel;
        this.paperType = paperType;
        this.gapHeight = gapHeight;
        this.totalHeight = totalHeight;
        this.paperWidthPixel = paperWidthPixel;
        this.paperWidth = paperWidth;
        this.direction = direction;
        this.tailLengthPixel = tailLengthPixel;
        this.tailLength = tailLength;
    }

    @Override
    public String toString() {
        return "PaperInfo{" +
                "state=" + state +
                ", gapHeightPixel=" + gapHeightPixel +
                ", totalHeightPixel=" + totalHeightPixel +
                ", pagerType=" + paperType +
                ", gapHeight=" + gapHeight +
                ", totalHeight=" + totalHeight +
                ", pagerWidthPixel=" + paperWidthPixel +
                ", pagerWidth=" + paperWidth +
                ", direction=" + direction +
                ", tailLengthPixel=" + tailLengthPixel +
                ", tailLength=" + tailLength +
                '}';
    }

    public PaperInfo() {
        // With state at -3 and every measurement at 0, an object built this way can be told apart
        // from one whose command returned state 0.
        state = -3;
    }

}
