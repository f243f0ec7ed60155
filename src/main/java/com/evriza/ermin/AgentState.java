package com.evriza.ermin;

/**
 * What a FlushTask works on: the binder whose sessions and jobs it flushes.
 */
final class AgentState {
    AppSessionBinder binder;
}
