package com.evriza.ermin;

/**
 * Flush task: moves the binder to its next session id.
 */
final class FlushTask extends BaseTask {
	private AgentState state;

	FlushTask(AgentState state) {
		this.state = state;
	}

	@Override
	public final void run() {
		final String context = state.binder.tag + " " + state.binder.sessionId + ".flush()";
		state.binder.sessionId = state.binder.sessionId.nextId();
	}

}
