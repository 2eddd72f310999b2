// Stand-in for the SingSound speech-scoring SDK (com.constraint): the end of one evaluation, handed to OnEndCallback.
package com.constraint;

public class ResultBody {
}
