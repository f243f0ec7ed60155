package com.evriza.ermin;

/**
 * Flush task: ends the binder's session and jobs, so its next activity opens a new session id.
 */
final class FlushTask extends BaseTask {
	private AgentState state;

	FlushTask(AgentState state) {
		this.state = state;
	}

	@Override
	public final void run() {
		state.binder.flush();
	}

}
