/*
 * Turns speech evaluation JSON into display lists of text pieces with scores, for words and for
 * sentences. Word views read the first entry of result.details and build its sound list and its
 * stress list, which holds slashes, stress marks and syllable dots. Both lists run through the
 * sound-to-label table from getMapJSONObject, and the marks are then merged into the sound list by
 * position. Sentence views walk result.details or realtime_details and add pause and tone marker
 * pieces after words. Marker pieces carry fixed scores rather than engine scores.
 */
package com.telrilio.parent.module.question.sound.config;

import android.util.Log;

import com.google.gson.Gson;
import com.telrilio.parent.module.question.sound.bean.SentenceCode;
import com.telrilio.parent.module.question.sound.bean.SentenceRealTimeEntity;
import com.telrilio.parent.module.question.sound.bean.StressCode;
import com.telrilio.parent.module.question.sound.bean.WordCode;
import com.telrilio.parent.module.question.sound.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音测评，解析json和格式化文字的显示效果
 */

public class WordConfig {

    /**
     *  获取以/ /模式的 每个单词的发音，例如 / p ɑ: r t /,每个发音单独给出评分
     * @param json 评测返回的json
     * @return 每个发音的文本、分数
     */
    public static List<WordCode> getWordsPhoneList(JSONObject json) {
        // Returned empty, not null, when the table cannot be built or the JSON lacks a result or a
        // phone array.
        List<WordCode> list = new ArrayList<>();
        JSONObject jsonObjectMap = getMapJSONObject();
        if (jsonObjectMap == null) {
            return list;
        }
        if (json.has("result")) {
            JSONObject result =JsonUtils. getJsonObject(json, "result");

            JSONArray details = JsonUtils.getJsonArray(result, "details");
            // Only the first details entry is read.
            JSONObject detailsObject = JsonUtils.getJsonObject(details, 0);

            if (detailsObject != null && detailsObject.has("phone")) {
                JSONArray phoneArray = JsonUtils.getJsonArray(detailsObject, "phone");
//                /代表开始
                WordCode wallCodeBegin = new WordCode();
                wallCodeBegin.setCharText("/ ");
                // Score -1 marks a piece that is not a scored sound; the closing slash uses it
                // too.
                wallCodeBegin.setScore(-1);
                list.add(wallCodeBegin);

                for (int i = 0; i < phoneArray.length(); i++) {
                    JSONObject phoneObject = JsonUtils.getJsonObject(phoneArray, i);
                    WordCode wallCode = new WordCode();
                    String charStr = JsonUtils.getString(phoneObject, "char");
                    // Phone text is looked up as a key in the table, and a label that comes back
                    // replaces it, e.g. a phone "ʃ" is shown as "sh".
                    String realStr = JsonUtils.getString(jsonObjectMap, charStr);
                    if (realStr != null) {
                        charStr = realStr;
                    }
                    wallCode.setCharText(charStr);
                    wallCode.setScore(JsonUtils.getDouble(phoneObject, "score"));
                    list.add(wallCode);
                }
                WordCode wallCode = new WordCode();
                wallCode.setCharText(" /");
                wallCode.setScore(-1);
                list.add(wallCode);

                // The stress list uses the same slash framing and table, so equal pieces line up
                // by index. The pieces it has in addition, stress marks and syllable dots, are the
                // ones merged in below.
                List<StressCode> stressList = getWordsStressList(json);

                // Merge by position. With this list [/ , p, aa, t,  /] and stress [/ , ', p, aa,
                // t,  /], index 1 differs ("'" vs "p"), so "'" is inserted at 1 and the remaining
                // pieces realign with the stress list.
                for (int i = 0; i < stressList.size(); i++) {
                    StressCode stressCode = stressList.get(i);
                    // wallCode1 is read before any insertion, so below it still refers to the
                    // piece that was at index i.
                    WordCode wallCode1 = list.get(i);
                    if (!wallCode1.getCharText().equals(stressCode.getCharText())) {
                        WordCode wallCode2 = new WordCode();
                        wallCode2.setCharText(stressCode.getCharText());
                        // Inserted stress marks get 90 when the stress score is 1 and 10
                        // otherwise; dots are then set to 70.
                        wallCode2.setScore(stressCode.getScore() == 1 ? 90 : 10);
                        if (" · ".equals(stressCode.getCharText())) {
                            wallCode2.setScore(70);
                        }
                        list.add(i, wallCode2);
                    }
                    // g的特殊处理
                    if ("g".equals(wallCode1.getCharText())) {
                        list.get(i-1).setScore(70);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 获取单词的重音
     * @param json json对象
     * @return 重音的文本，例如 / ˈvaɪb·reɪ·ʃən /,每个发音单独给出评分
     */
    public static List<StressCode> getWordsStressList(JSONObject json) {
        List<StressCode> list = new ArrayList<>();
        JSONObject jsonObjectMap = getMapJSONObject();
        try {
            // A null json, a missing result or missing details all give an empty list.
            if (json != null && json.has("result")) {
                JSONObject result = json.getJSONObject("result");
                if (!result.has("details")) {
                    return list;
                }
                JSONArray details = result.getJSONArray("details");
                // get(0) throws JSONException on an empty array, and the catch then returns an
                // empty list.
                JSONObject detailsObject = (JSONObject) details.get(0);
                if (detailsObject != null && detailsObject.has("stress")) {
                    JSONArray stressArray = detailsObject.getJSONArray("stress");
                    if (stressArray != null) {
                        /**
                         * 向/代表重音开始
                         */
                        StressCode stressCode1 = new StressCode();
                        stressCode1.setCharText("/ ");
                        stressCode1.setScore(-1);
                        list.add(stressCode1);

                        // Example: syllables {char "v_ay", ref 1, score 1} and {char "b", ref 0}
                        // give [/ , ' (1), v, ay,  · , b,  /]; "ay" is not a table key, so it
                        // keeps its text.
                        for (int i = 0; i < stressArray.length(); i++) {
                            JSONObject stressObject = (JSONObject) stressArray.get(i);
                            // getInt throws when ref is absent, so every stress entry must carry
                            // ref here, unlike getStressList, which checks has("ref").
                            int ref = stressObject.getInt("ref");
                            if (ref == 1) {
                                StressCode stressCode = new StressCode();
                                stressCode.setCharText("'");
                                // The raw engine stress score is kept here; getWordsPhoneList maps
                                // it to 90 or 10 when it merges.
                                stressCode.setScore(stressObject.getInt("score"));
                                list.add(stressCode);
                            }
                            String charText = stressObject.getString("char");
                            // The sounds of one syllable are joined by underscores, and each piece
                            // stores the syllable's ref.
                            String[] chars = charText.split("_");
                            for (String aChar : chars) {
                                StressCode stressCode2 = new StressCode();
                                stressCode2.setScore(-1);
                                stressCode2.setRef(ref);
                                // Each sound is stored as its mapped form. Unmapped sounds keep
                                // their own text, as in the phone list, and a null map causes a
                                // NullPointerException.
                                stressCode2.setCharText(jsonObjectMap.optString(aChar, aChar));
                                // 特殊g的处理
                                if ("g".equals(jsonObjectMap.opt(aChar))) {
                                    StressCode stressCode1Temp = new StressCode();
                                    stressCode1Temp.setCharText("'");
                                    stressCode1Temp.setScore(70);
                                    list.add(stressCode1Temp);
                                }
                                list.add(stressCode2);
                            }
                            // Dots go between syllables only, not after the last one.
                            if (i != stressArray.length() - 1) {
                                // ·
                                StressCode stressCode = new StressCode();
                                stressCode.setCharText(" · ");
                                stressCode.setScore(-1);
                                list.add(stressCode);
                            }
                        }

                        /**
                         * 向 /代表重音结束
                         */
                        StressCode stressCode4 = new StressCode();
                        stressCode4.setCharText(" /");
                        stressCode4.setScore(-1);
                        list.add(stressCode4);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A list cut off by the error would misplace the marks it is merged with.
            list.clear();
        }
        return list;
    }

    public static List<SentenceRealTimeEntity> getSentenceRealTimeList(JSONObject json) {
        List<SentenceRealTimeEntity> list = new ArrayList<>();
        // A null json, or a missing result or realtime_details, gives an empty list.
        if (json != null && json.has("result")) {
            JSONObject result = JsonUtils.getJsonObject(json, "result");
            if (!result.has("realtime_details")) {
                return list;
            }
            JSONArray jsonArray = JsonUtils.getJsonArray(result, "realtime_details");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = JsonUtils.getJsonObject(jsonArray, i);
                SentenceRealTimeEntity detailsEntity = new SentenceRealTimeEntity();
                // Each char gets a trailing space, so joined pieces read as separate words.
                detailsEntity.charStr = JsonUtils.getString(jsonObject, "char") + " ";
                detailsEntity.dp_type = JsonUtils.getInt(jsonObject, "dp_type");
                list.add(detailsEntity);
            }
        }
        return list;
    }

    public static List<SentenceCode> getCnSentenceList(JSONObject json) {
        // Same sentence list, taking each piece's text from the chn_char field.
        return getSentenceList(json, "chn_char");
    }

    public static List<SentenceCode> getEnSentenceList(JSONObject json) {
        // Same sentence list, taking each piece's text from the char field.
        return getSentenceList(json, "char");
    }

    /**
     * Builds one piece per details entry from the keyChar field. A "... " piece scored 10 follows
     * it when is_pause is 1, and after the last entry comes an arrow piece for its tone.
     */
    private static List<SentenceCode> getSentenceList(JSONObject json, String keyChar) {
        List<SentenceCode> list = new ArrayList<>();
        if (json != null && json.has("result")) {
            JSONObject jsonResult = JsonUtils.getJsonObject(json, "result");
            if (jsonResult.has("details")) {
                JSONArray details = JsonUtils.getJsonArray(jsonResult, "details");
                for (int i = 0; i < details.length(); i++) {
                    JSONObject detailObject = JsonUtils.getJsonObject(details, i);
                    SentenceCode itemA = new SentenceCode();

                    itemA.charStr = JsonUtils.getString(detailObject, keyChar) + " ";
                    itemA.score = JsonUtils.getInt(detailObject, "score");
                    int dp_type = JsonUtils.getInt(detailObject, "dp_type");
                    list.add(itemA);
                    // The piece is already in the list, so changing its score after add still
                    // shows; dp_type 2 gets 120 in place of the engine score.
                    itemA.score = dp_type == 2 ? 120 : itemA.score;
                    itemA.isPause = JsonUtils.getInt(detailObject, "is_pause");
                    // 加词的停顿
                    if (itemA.isPause == 1) {
                        SentenceCode wallCode = new SentenceCode();
                        wallCode.charStr = "... ";
                        wallCode.score = 10;
                        list.add(wallCode);
                    }
                    itemA.toneref = JsonUtils.getInt(detailObject, "toneref");
                    itemA.tonescore = JsonUtils.getInt(detailObject, "tonescore");
                    // On the last entry the arrow comes after any pause piece.
                    if (details.length() - 1 == i) {
                        SentenceCode wallCodeItem = new SentenceCode();
                        // toneref 1 gives a rising arrow and any other value a falling one. The
                        // arrow scores 90 when tonescore equals toneref and 10 otherwise, e.g.
                        // toneref 1 with tonescore 0 gives " ↗ " scored 10.
                        wallCodeItem.charStr = itemA.toneref == 1 ? " ↗ " : " ↘ ";
                        wallCodeItem.score = itemA.tonescore == itemA.toneref ? 90 : 10;
                        list.add(wallCodeItem);
                    }

                    itemA.liaisonscore = JsonUtils.getInt(detailObject, "liaisonscore");
                }
            }
        }
        return list;
    }

    /**
     * 获取发音句子的所有发音的基本信息 文本、得分、停顿
     * @param json json
     * @return 每个单词的文本、分数
     */
    public static List<SentenceCode> getSentenceBaseList(JSONObject json) {
        // Unlike getSentenceList, pieces come from each details entry's snt_details array,
        // flattened in order, with no dp_type or tone handling.
        List<SentenceCode> list = new ArrayList<>();
        if (json != null && json.has("result")) {
            JSONObject jsonResult = JsonUtils.getJsonObject(json ,"result");
            if (jsonResult.has("details")) {
                JSONArray details = JsonUtils.getJsonArray(jsonResult, "details");
                for (int i = 0; i < details.length(); i++) {
                    JSONObject detailObject = JsonUtils.getJsonObject(details, i);
                    JSONArray detailsArray = JsonUtils.getJsonArray(detailObject, "snt_details");
                    for (int j = 0; j < detailsArray.length(); j++) {
                        JSONObject detailObjectOfArray = JsonUtils.getJsonObject(detailsArray, j);
                        SentenceCode itemA = new SentenceCode();
                        itemA.charStr = JsonUtils.getString(detailObjectOfArray, "char") + " ";
                        itemA.score = JsonUtils.getInt(detailObjectOfArray, "score");
                        list.add(itemA);

                        // 加词的停顿
                        itemA.isPause = JsonUtils.getInt(detailObjectOfArray, "is_pause");
                        if (itemA.isPause == 1) {
                            SentenceCode wallCode = new SentenceCode();
                            wallCode.charStr = "... ";
                            wallCode.score = 10;
                            list.add(wallCode);
                        }
                    }
                }
            }
        }
        // Logs the finished list at warn level on every call.
        Log.w("ffffff","itemA: " + list.toString());
        return list;
    }

    /**
     * Copies phone scores onto the raw stress pieces, then relabels them through the table.
     * Example: stress [/ , ', p, ɑ:, t,  /] and phones [p 80, ɑ: 60, t 90] leave "'" and the
     * slashes unmatched and give p 80, ɑ: 60, t 90.
     */
    private static List<WordCode> getStressWordCodeList(JSONArray jsonArrayStress, JSONArray jsonArrayPhone) throws JSONException {
        List<WordCode> listStress = getStressList(jsonArrayStress);
        List<WordCode> listPhone = getPhoneList(jsonArrayPhone);
        JSONObject jsonObjectMap = getMapJSONObject();
        int k = 0;
        for (int i = 0; i < listStress.size(); i++) {
            for (int j = k; j < listPhone.size(); j++) {
                WordCode wordCode = listStress.get(i);
                if (wordCode.getCharText().equals(listPhone.get(j).getCharText())) {
                    wordCode.setScore(listPhone.get(j).getScore());
                    // The cursor is set to the matched index, not past it, so the next piece
                    // searches from that same phone. A piece with no match leaves both the cursor
                    // and its own score unchanged.
                    k = j;
                    break;
                }

            }

        }
        for (int i = 0; i < listStress.size(); i++) {
            Log.e("-----stressList-----", i + "-------" + listStress.get(i).getCharText() + "-------" + listStress.get(i).getScore());
        }

        for (int i = 0; i < listPhone.size(); i++) {
            Log.d("-----phoneList-----", i + "-------" + listPhone.get(i).getCharText() + "-------" + listPhone.get(i).getScore());
        }

        // Relabelling runs after matching, so the matching compares raw engine text on both sides.
        for (int i = 0; i < listStress.size(); i++) {
            String charText = listStress.get(i).getCharText();
            // has() guards getString, which throws on a missing key; unmapped pieces such as the
            // slashes keep their text.
            if (jsonObjectMap.has(charText)) {
                String string = jsonObjectMap.getString(charText);
                if (string != null) {
                    listStress.get(i).setCharText(string);
                }
            }
        }
        return listStress;
    }

    /**
     * Raw stress pieces: an opening slash, a "'" per stressed syllable scored 90 when its score is
     * 1 and 10 otherwise, each underscore-separated sound scored 0, and a closing slash. No
     * syllable dots are added.
     */
    private static List<WordCode> getStressList(JSONArray stressArray) throws JSONException {
        List<WordCode> list = new ArrayList<>();

        WordCode wallCodeBegin = new WordCode();
        wallCodeBegin.setCharText("/ ");
        wallCodeBegin.setScore(-1);
        list.add(wallCodeBegin);
        for (int i = 0; i < stressArray.length(); i++) {
            JSONObject stressObject = stressArray.getJSONObject(i);
            // ref is optional here; an entry without it adds no stress mark.
            if (stressObject.has("ref")) {
                Integer ref = stressObject.getInt("ref");

                if (ref == 1) {
                    WordCode wallCode = new WordCode();
                    wallCode.setCharText("'");
                    if (stressObject.getInt("score") == 1) {
                        wallCode.setScore(90);
                    } else {
                        wallCode.setScore(10);
                    }
                    list.add(wallCode);
                }
            }

            String charStr = stressObject.getString("char");

            String[] stringList = charStr.split("_");
            for (int j = 0; j < stringList.length; j++) {
                WordCode wallCode1 = new WordCode();
                wallCode1.setCharText(stringList[j]);
                wallCode1.setScore(0);
                list.add(wallCode1);
            }
        }
        WordCode wallCode4 = new WordCode();
        wallCode4.setCharText(" /");
        wallCode4.setScore(-1);
        list.add(wallCode4);
        return list;

    }

    private static List<WordCode> getPhoneList(JSONArray jsonArray) throws JSONException {
        List<WordCode> list = new ArrayList<>();
        // A null array gives an empty list; each char is taken as is, with no table lookup.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                WordCode wordCode = new WordCode();
                wordCode.setCharText(jsonObject.getString("char"));
                wordCode.setScore(jsonObject.getDouble("score"));
                list.add(wordCode);
            }
        }
        return list;
    }


    /**
     * 单词页面获取json映射。
     * @return 单词页面json
     */
    public static JSONObject getMapJSONObject() {
        // LinkedHashMap keeps insertion order. Keys are phonetic symbols and values are the labels
        // shown, and several keys share one label, e.g. "ɪ" and "I" both give "ih".
        Map<String, String> map = new LinkedHashMap<>();
        try {
            map.put("ɪ", "ih");
            map.put("I", "ih");
            map.put("\u04d9", "ax");
            map.put("\u0259", "ax");
            map.put("ɒ", "aa");
            map.put("ɑ", "aa");
            map.put("ʊ", "uh");
            map.put("U", "uh");
            map.put("ʌ", "ah");
            map.put("∧", "ah");
            map.put("e", "eh");
            map.put("ɛ", "eh");
            map.put("æ", "ae");
            map.put("i:", "iy");
            map.put("i", "iy");
            map.put("ɜ:", "er");
            map.put("ɝ:", "axr");
            map.put("ɝ", "axr");
            map.put("ɚ", "axr");
            map.put("ɔ:", "ao");
            map.put("ɔ", "ao");
            map.put("u:", "uw");
            map.put("u", "uw");
            map.put("ju:", "y uw");
            map.put("ɑr", "aa r");
            map.put("eɪ", "ey");
            map.put("aɪ", "ay");
            map.put("ɔɪ", "oy");
            map.put("aʊ", "aw");
            map.put("au", "aw");
            map.put("\u04d9\u028a", "ow");
            map.put("o", "ow");
            map.put("ɪr", "ir");
            map.put("ɛr", "ar");
            map.put("ur", "ur");
            map.put("\u028a\u0259", "uh r");
            map.put("ʊr", "uh r");
            map.put("p", "p");
            map.put("k", "k");
            map.put("m", "mb");
            map.put("s", "s");
            map.put("f", "f");
            map.put("ʃ", "sh");
            map.put("ts", "ts");
            map.put("b", "b");
            map.put("g", "g");
            map.put("n", "nb");
            map.put("z", "z");
            map.put("v", "v");
            map.put("ʒ", "zh");
            map.put("dz", "dz");
            map.put("t", "t");
            map.put("l", "l");
            map.put("ŋ", "ng");
            map.put("θ", "th");
            map.put("w", "w");
            map.put("tʃ", "ch");
            map.put("tr", "tr");
            map.put("d", "d");
            map.put("r", "r");
            map.put("h", "hh");
            map.put("ð", "dh");
            map.put("j", "y");
            map.put("dʒ", "jh");
            map.put("dr", "dr");
            // The map is serialized with Gson and parsed again, so each call returns a new
            // JSONObject that callers query with has, opt and optString.
            String jsonObject = new Gson().toJson(map);
            return new JSONObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            // getWordsPhoneList checks for this null and returns an empty list.
            return null;
        }
    }
}
