/*
 * Settings for starting a print job: color, paper and quality types and a count. Printer.startJob
 * takes printCount as the job's total of labels.
 */
package com.melbebex.www.jcprintersdk.bean;

public class StartJobParameter {
    public int colorType;
    public int paperType;
    public int qualityType;
    public int printCount;

    public StartJobParameter(int colorType, int paperType, int qualityType, int printCount) {
        this.colorType = colorType;
        this.paperType = paperType;
        this.qualityType = qualityType;
        this.printCount = printCount;
    }
}
