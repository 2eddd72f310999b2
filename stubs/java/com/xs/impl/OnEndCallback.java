// Stand-in for the SingSound speech-scoring SDK (com.xs): told when an evaluation has ended.
package com.xs.impl;

import com.constraint.ResultBody;

public interface OnEndCallback {
    void onEnd(ResultBody resultBody);
}
