package com.evriza.ermin;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader that reads using its own reader and also forwards received text to other listeners.
 */
public final class TeeReader extends Reader {
	private Reader reader = null;
	private List listeners = new ArrayList();

	/**
	 * Creates a reader using the given reader. For each text read with
	 * {@link #read(char[], int, int)}, this reader will notify all listeners
	 * added using the {@link #addListener(TextListener)} method.
	 * 
	 * @param reader
	 */
	public TeeReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Only this overload notifies listeners. read(), read(char[]) and skip go straight to the
	 * wrapped reader, so text consumed through them is not forwarded.
	 */
	public final int read(char[] buffer, int off, int len) throws IOException {
		int count = reader.read(buffer, off, len);
		// End of stream (-1) and zero-length reads notify no one.
		if (count > 0) {
			// Create a snapshot of listeners under synchronization to avoid
			// dead locks
			TextListener[] localListeners;
			// Listeners are called outside the lock, so a listener can add or remove listeners
			// without deadlocking. A listener removed meanwhile may still receive the current
			// chunk.
			synchronized (listeners) {
				localListeners = new TextListener[listeners.size()];
				listeners.toArray(localListeners);
			}
			// Only the count characters actually read from off are forwarded, which can be fewer
			// than len.
			String text = new String(buffer, off, count);
			for (int i = 0; i < localListeners.length; i++) {
				localListeners[i].onText(text);
			}
		}
		return count;
	}

	public final void close() throws IOException {
		reader.close();
	}

	public final int read() throws IOException {
		return reader.read();
	}

	public final int read(char[] cbuf) throws IOException {
		return reader.read(cbuf);
	}

	public final long skip(long n) throws IOException {
		return reader.skip(n);
	}

	public final boolean ready() throws IOException {
		return reader.ready();
	}

	public final boolean markSupported() {
		return reader.markSupported();
	}

	public final void mark(int readAheadLimit) throws IOException {
		reader.mark(readAheadLimit);
	}

	public final void reset() throws IOException {
		reader.reset();
	}

	/**
	 * Adds a listener.
	 */
	public final void addListener(TextListener listener) {
		if (listener == null)
			return;
		synchronized (listeners) {
			// Duplicates are ignored, so each listener sees every chunk once.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Removes a listener.
	 */
	public final void removeListener(TextListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
