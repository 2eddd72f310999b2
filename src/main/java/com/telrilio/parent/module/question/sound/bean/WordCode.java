/*
 * Plain holder for a piece of text with a score and a reference score, with no parcel support.
 */
package com.telrilio.parent.module.question.sound.bean;

public class WordCode {

    private String charText;
    private double score;
    /**
     * Starts at -999.0 instead of 0, so an unset reference score can be told apart from a stored
     * 0.0.
     */
    private double refScore = -999.0;

    public String getCharText() {
        return charText;
    }

    public void setCharText(String charText) {
        this.charText = charText;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getRefScore() {
        return refScore;
    }

    public void setRefScore(double refScore) {
        this.refScore = refScore;
    }
}
