package com.evriza.ermin;

/**
 * Gets the text written through a TeeWriter.
 */
interface WriterListener {
    void onText(String text);
}
