/*
 * Plain holder of sentence evaluation results with no parcel support. The three text fields
 * missing, repeat and continuity start as a placeholder string rather than null.
 */
package com.telrilio.parent.module.question.sound.bean;

public class SentenceResultEntity {

    public double overall;
    public String oldSent;
    public String resultSent;
    public String errorWords;
    public String points;

    public double integrity;
    public double fluency;
    public double accuracy;
    public int intonation; // 声调正确率
    public int pause;       // 停顿正确率
    public double speed;    // 语速

    public String missing = "无";      // 漏读
    public String repeat = "无";       // 重复
    public String continuity = "无";   // 无顺序

    public int toneref;
    public int tonescore;

}
