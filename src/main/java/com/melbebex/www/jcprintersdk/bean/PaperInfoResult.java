/*
 * Result form of the paper measurements. It has the same pixel and millimetre fields as PaperInfo,
 * but its status is the code inherited from BaseResult instead of a state field. Neither
 * constructor sets a measurement, so each one stays 0 until it is assigned directly.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PaperInfoResult extends BaseResult {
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

    @Override
    public String toString() {
        // The output uses the PaperInfo{ prefix and prints code where PaperInfo prints state, so
        // log lines from the two classes look alike.
        return "PaperInfo{" +
                "code=" + code+
                ", gapHeightPixel=" + gapHeightPixel +
                ", totalHeightPixel=" + totalHeightPixel +
                ", pagerType=" + paperType +
                ", gapHeight=" + gapHeight +
                ", totalHeight=" + totalHeight +
                ", paperWidthPixel=" + paperWidthPixel +
                ", pagerWidth=" + paperWidth +
                ", direction=" + direction +
                ", tailLengthPixel=" + tailLengthPixel +
                ", tailLength=" + tailLength +
                '}';
    }

    /**
     * Sets only the status code and leaves every measurement at 0.
     */
    public PaperInfoResult(int code) {
        super(code);
    }
    public PaperInfoResult() {
    }

}
