// Stand-in for the SingSound speech-scoring SDK (com.constraint): the end of one evaluation: a code (0 = scored), a message and the result JSON.
package com.constraint;

import org.json.JSONObject;

public class ResultBody {

    private final int code;
    private final String message;
    private final JSONObject result;

    public ResultBody(int code, String message, JSONObject result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getResult() {
        return result;
    }
}
