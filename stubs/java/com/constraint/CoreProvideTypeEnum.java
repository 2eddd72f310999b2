// Stand-in for the SingSound speech-scoring SDK (com.constraint): where scoring is asked to run; this stand-in always scores on the device.
package com.constraint;

public enum CoreProvideTypeEnum {
    CLOUD
}
