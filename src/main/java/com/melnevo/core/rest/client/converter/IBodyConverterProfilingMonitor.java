package com.melnevo.core.rest.client.converter;

import java.lang.reflect.Type;

/**
 * Told by a {@link ResponseBodyConverter} when it starts and stops deserializing a response body. The library's caller
 * implements it.
 */
public interface IBodyConverterProfilingMonitor {

	/** Called before the response body is deserialized into {@code type}. */
	void startProfiling(Type type, String description);

	/** Called once deserializing into {@code type} has ended, also when it failed. */
	void stopProfiling(Type type, String description);
}
