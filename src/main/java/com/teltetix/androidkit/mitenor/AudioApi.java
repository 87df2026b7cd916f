package com.teltetix.androidkit.mitenor;

/**
 * Audio output to a receiver. No receiver kind of this SDK offers it yet.
 */
public interface AudioApi extends Api {
}
