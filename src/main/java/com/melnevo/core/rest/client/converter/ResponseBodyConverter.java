package com.melnevo.core.rest.client.converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.conqat.lib.commons.function.BiConsumerWithException;
import org.jspecify.annotations.NonNull;

import retrofit2.Converter;

/**
 * Converts responses to objects
 * <p>
 * Important: after calling {@link #convert(ResponseBody)} the response body was consumed - no further reads can be
 * performed on the {@link ResponseBody}
 * </p>
 *
 * @param <T> the type of objects to convert to
 */
public class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

	private static final MediaType APPLICATION_TEXT = MediaType.get("application/text");

	/**
	 * Maximum number of characters captured from the response body for diagnostic purposes.
	 */
	private static final int ERROR_CONTENT_PREVIEW_LENGTH = 100;

	private final ObjectReader adapter;

	private final Type type;

	private final List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators;

	private final IBodyConverterProfilingMonitor profiler;

	ResponseBodyConverter(Type type, ObjectReader adapter,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		this.type = type;
		this.adapter = adapter;
		this.customResponseValidators = customResponseValidators;
		this.profiler = profiler;
	}

	/**
	 * If the type is a String and the response content is either text/* or "application/text" it is simply returned as
	 * is. Otherwise it is converted using the jackson {@link ObjectReader}.
	 */
	@Override
	public T convert(@NonNull ResponseBody value) throws IOException {
		// The body is closed when this method returns or throws, so callers can never read it
		// again.
		try (value) {
			if (Objects.equals(String.class, type)
					&& (isTextContentType(value.contentType()) || isOfContentType(value.contentType(),
					APPLICATION_TEXT))) {
				// Plain text bodies bypass Jackson entirely, so validators and profiling are not
				// applied to them.
				return (T) value.string();
			}
			// Validators run before deserialization and may abort it by throwing an IOException.
			for (BiConsumerWithException<ResponseBody, Type, IOException> customResponseValidator : customResponseValidators) {
				customResponseValidator.accept(value, type);
			}
			profiler.startProfiling(type, "deserializing response body");
			// Only the first 100 characters are kept, so a failed parse reports a short preview
			// instead of the whole body.
			PrefixCapturingReader reader = new PrefixCapturingReader(value.charStream(), ERROR_CONTENT_PREVIEW_LENGTH);
			try {
				return adapter.readValue(reader);
			} catch (IOException e) {
				// The preview contains only what Jackson had read before failing, which may be
				// less than 100 characters.
				throw new IOException("Unable to read response body. Content: " + reader.getCapturedPrefix(), e);
			} finally {
				// Stopping in finally keeps every start paired with a stop, even when parsing
				// fails.
				profiler.stopProfiling(type, "deserializing response body");
			}
		}
	}

	private static boolean isTextContentType(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}
		return "text".equals(mediaType.type());
	}

	/**
	 * Checks whether {@code mediaType} has the same type and subtype as {@code mediaTypeToCheck}. A {@code null}
	 * mediaType is not considered to be equal.
	 */
	public static boolean isOfContentType(MediaType mediaType, MediaType mediaTypeToCheck) {
		if (mediaType == null) {
			return false;
		}
		return Objects.equals(mediaType.type(), mediaTypeToCheck.type()) && Objects.equals(mediaType.subtype(),
				mediaTypeToCheck.subtype());
	}

	/**
	 * A {@link FilterReader} that captures the first {@code maxPrefixLength} characters read through it. Used to
	 * snapshot a short prefix of the response body for error diagnostics without materializing the full body.
	 */
	private static class PrefixCapturingReader extends FilterReader {

		private final int maxPrefixLength;

		private final StringBuilder capturedPrefix = new StringBuilder();

		PrefixCapturingReader(Reader in, int maxPrefixLength) {
			super(in);
			this.maxPrefixLength = maxPrefixLength;
		}

		@Override
		public int read() throws IOException {
			int character = super.read();
			// A return of -1 marks end of stream and must not be stored as a character.
			if (character != -1 && capturedPrefix.length() < maxPrefixLength) {
				capturedPrefix.append((char) character);
			}
			return character;
		}

		@Override
		public int read(char[] buffer, int offset, int length) throws IOException {
			int count = super.read(buffer, offset, length);
			// Stops copying once the limit is reached. For example, with 95 characters captured
			// and a 20-character read, only 5 more are appended.
			if (count > 0 && capturedPrefix.length() < maxPrefixLength) {
				int remaining = maxPrefixLength - capturedPrefix.length();
				capturedPrefix.append(buffer, offset, Math.min(count, remaining));
			}
			return count;
		}

		String getCapturedPrefix() {
			return capturedPrefix.toString();
		}
	}
}
