// Stand-in for the SingSound speech-scoring SDK (com.constraint): the language of the offline scoring resources.
package com.constraint;

public enum OffLineSourceEnum {
    SOURCE_EN
}
