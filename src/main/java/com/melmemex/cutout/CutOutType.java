/*
 * Defines the three int cutout modes; the source-retained IntDef lets lint flag other ints passed
 * where @CutOutType is expected.
 */
package com.melmemex.cutout;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({CutOutType.DEFAULT, CutOutType.ALWAYS, CutOutType.NEVER})
@Retention(RetentionPolicy.SOURCE)
public @interface CutOutType {
    int DEFAULT = 0;

    int ALWAYS = 1;

    int NEVER = 2;
}
