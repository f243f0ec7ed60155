package com.evriza.ermin;

/**
 * Gets the text read through a TeeReader.
 */
interface TextListener {
    void onText(String text);
}
