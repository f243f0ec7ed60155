package com.evriza.ermin;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A writer that writes using its own writer and also forwards written text to other listeners.
 */
public final class TeeWriter extends Writer {
	private Writer writer = null;
	private List listeners = new ArrayList();

	/**
	 * Create a writer using the given writer. For each text written, this writer will notify all
	 * listeners added using the {@link #addListener(WriterListener)} method.
	 * 
	 * @param writer
	 */
	public TeeWriter(Writer writer) {
		this.writer = writer;
	}

	/**
	 * Listeners are notified only after the wrapped write returns; if it throws, no one is told.
	 */
	public final void write(char[] buffer, int offset, int count) throws IOException {
		writer.write(buffer, offset, count);
		notifyListeners(new String(buffer, offset, count));
	}

	public final void flush() throws IOException {
		writer.flush();
	}

	public final void close() throws IOException {
		writer.close();
	}

	public final void write(int c) throws IOException {
		// Single-character writes are not forwarded to listeners.
		writer.write(c);
	}

	public final void write(char[] buffer) throws IOException {
		writer.write(buffer);
		notifyListeners(new String(buffer));
	}

	public final void write(String str) throws IOException {
		writer.write(str);
		notifyListeners(str);
	}

	public final void write(String str, int offset, int count) throws IOException {
		writer.write(str, offset, count);
		// Forwards exactly the written slice. For example, offset 2 and count 3 on "abcdefg"
		// forwards "cde".
		notifyListeners(str.substring(offset, offset + count));
	}

	/**
	 * Listeners are called outside the lock, so they can change the listener list without
	 * deadlocking. One removed meanwhile may still get this text.
	 */
	private void notifyListeners(String text) {
		// Create a snapshot of listeners under synchronization to avoid dead locks
		WriterListener[] localListeners;
		synchronized (listeners) {
			localListeners = new WriterListener[listeners.size()];
			listeners.toArray(localListeners);
		}
		for (int i = 0; i < localListeners.length; i++) {
			localListeners[i].onText(text);
		}
	}

	/**
	 * Adds a listener.
	 */
	public final void addListener(WriterListener listener) {
		if (listener == null)
			return;
		synchronized (listeners) {
			// Duplicates are ignored, so each listener sees each write once.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Removes a listener.
	 */
	public final void removeListener(WriterListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
