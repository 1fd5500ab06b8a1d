package com.apptimize;

import java.io.InputStream;

/**
 * An abstract class that should be implemented to parse streams
 *
 * @param <T> The result type that is returned when parsing a stream
 */
abstract class StreamParser<T> {
	/**
	 * Parses a stream and returns the result
	 *
	 * @param stream The stream to parse
	 * @return The result of the stream parsing
	 */
	public abstract T parse(InputStream stream);

	final Clock clock;
	public String primary = null;
	public String secondary = null;
	public String tertiary = null;
	public String quaternary = null;

	protected StreamParser(Clock clock) {
		this.clock = clock;
	}
}
