/*
 * Turns a sentence evaluation JSON into one SentenceResultEntity. It reads the overall, integrity,
 * accuracy and fluency scores from "result", then walks "details" to build comma-separated text
 * for missed words, extra words and linked word pairs. It also takes the tone values from the last
 * detail and maps them to a 90 or 10 score. Any list left empty is shown as 无.
 */
package com.telrilio.parent.module.question.sound.config;

import com.telrilio.parent.module.question.sound.bean.SentenceResultEntity;
import com.telrilio.parent.module.question.sound.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentenceConfig {
    /**
     * Builds a sentence score entity from an evaluation result; any parse failure is caught and
     * gives null.
     */
    public static SentenceResultEntity resultJson(JSONObject json) {
        SentenceResultEntity entity = new SentenceResultEntity();
        double overall = 0.0;
        double fluent = 0.0; // 流利
        double accuracy = 0.0; // 准确
        double integrity = 0;// 完整
        // -999 stays as both tone values when there is no result or the details array is empty.
        int tonescore = -999;// 声调
        int toneref = -999;
        int pause = 0;
        double speed = 0.0;
        String lose = ""; // 漏读
        String readS = ""; // 多读
        String join = "";// 连读

        try {
            if (json.has("result")) {
                JSONObject result = JsonUtils.getJsonObject(json, "result");
                overall = JsonUtils.getDouble(result, "overall");
                integrity = JsonUtils.getDouble(result, "integrity");
                // 文本得分 评分
                accuracy = JsonUtils.getDouble(result, "accuracy");
                JSONObject objFluency = JsonUtils.getJsonObject(result, "fluency");
                // Fluency overall, and speed below, are read as ints and widened into the double
                // fields.
                fluent = JsonUtils.getInt(objFluency, "overall");
                pause = JsonUtils.getInt(objFluency, "pause");
                speed = JsonUtils.getInt(objFluency, "speed");
                JSONArray details = JsonUtils.getJsonArray(result, "details");
                // pauseFlag is 1 right after a word with liaisonscore 1, so the next word
                // completes that linked pair in join.
                int pauseFlag = 0;

                for (int i = 0; i < details.length(); i++) {

                    JSONObject object = details.getJSONObject(i);
                    String charTmp = JsonUtils.getString(object, "char");
                    int dpType = JsonUtils.getInt(object, "dp_type");
                    // Periods and commas are stripped so punctuation does not show in the missing,
                    // extra or linked word text.
                    charTmp = charTmp.replace(".", "").replace(",", "");

                    if (dpType == 1) {
                        // The ", " separator goes before every word but the first, so none trails.
                        lose = lose + ("".equals(lose) ? "" : ", ") + charTmp;
                    } else if (dpType == 2) {
                        readS = readS + ("".equals(readS) ? "" : ", ") + charTmp;
                    }
                    JsonUtils.getInt(object, "is_pause");
                    int liaisonscore = JsonUtils.getInt(object, "liaisonscore");
                    if (pauseFlag != 0) {
                        // The closing word of a pair gets ", " unless it is the last detail.
                        // Example: for pick (liaisonscore 1), it, up, join becomes "pick " and
                        // then "pick it, ".
                        join = join + charTmp + ((details.length() - 1 == i) ? "" : ", ");
                        pauseFlag = 0;
                    }
                    // A word that closes one pair and has liaisonscore 1 itself is appended above
                    // and then opens a new pair here.
                    if (liaisonscore == 1) {
                        join = join + charTmp + " ";
                        pauseFlag = 1;
                    }

                    // Tone values are overwritten on every loop, so only the last detail's values
                    // survive.
                    toneref = JsonUtils.getInt(object, "toneref");
                    tonescore = JsonUtils.getInt(object, "tonescore");
                    if (details.length() - 1 == i) {

                        // On the last detail tonescore becomes 90 when it equals toneref and 10
                        // otherwise, e.g. toneref 1 and tonescore 1 give 90. entity.toneref keeps
                        // the raw value, while intonation and tonescore get the 90 or 10.
                        if (tonescore == toneref) {
                            tonescore = 90;
                        } else {
                            tonescore = 10;
                        }
                    }
                }
            }
            // Without a result key the entity is still returned, with zero scores and 无 for each
            // text.
            entity.overall = overall;
            entity.integrity = integrity;
            entity.missing = "".equals(lose) ? "无" : lose;
            entity.repeat = "".equals(readS) ? "无" : readS;
            entity.accuracy = accuracy;
            entity.intonation = tonescore;
            entity.fluency = fluent;
            entity.speed = speed;
            entity.pause = pause;
            entity.continuity = "".equals(join) ? "无" : join;
            entity.toneref = toneref;
            entity.tonescore = tonescore;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return entity;
    }
}
