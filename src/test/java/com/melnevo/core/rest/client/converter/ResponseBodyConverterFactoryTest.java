/*
 * Runs the converter as Retrofit would pick it and checks four things: the order of validation and
 * profiling, which media types skip JSON, that a validator's exception is passed on, and how an
 * unreadable body is reported. The validator and the monitor both append to events, so each test
 * can assert the exact sequence of calls.
 */
package com.melnevo.core.rest.client.converter;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.conqat.lib.commons.function.BiConsumerWithException;
import org.junit.jupiter.api.Test;

import retrofit2.Retrofit;

class ResponseBodyConverterFactoryTest {

	record Item(String name) {
	}

	/**
	 * The anonymous TypeReference subclass keeps the full parameterized List<Item> type, not just
	 * the raw List.
	 */
	private static final Type ITEMS = new TypeReference<List<Item>>() {
	}.getType();

	private final List<String> events = new ArrayList<>();

	/**
	 * Not final, so a test can swap it before convert builds the factory that captures it.
	 */
	private BiConsumerWithException<ResponseBody, Type, IOException> validator = (body, type) -> events.add("validate " + type);

	private final IBodyConverterProfilingMonitor monitor = new IBodyConverterProfilingMonitor() {
		@Override
		public void startProfiling(Type type, String description) {
			events.add("start " + type);
		}

		@Override
		public void stopProfiling(Type type, String description) {
			events.add("stop " + type);
		}
	};

	@Test
	void jsonIsValidatedThenDeserializedIntoTheGenericTypeWhileProfiled() throws IOException {
		assertEquals(List.of(new Item("a")), convert(ITEMS, "application/json", "[{\"name\":\"a\"}]"));
		// Validation runs before profiling starts, and stop follows start once deserializing ends.
		assertEquals(List.of("validate " + ITEMS, "start " + ITEMS, "stop " + ITEMS), events);
	}

	@Test
	void failingValidatorStopsBeforeDeserializing() {
		IOException rejected = new IOException("rejected");
		validator = (body, type) -> {
			throw rejected;
		};
		assertSame(rejected, assertThrows(IOException.class, () -> convert(ITEMS, "application/json", "[]")));
		// No start or stop appears, since the validator fails before profiling would begin.
		assertEquals(List.of(), events);
	}

	@Test
	void textBodiesComeBackAsIsForStringOnly() throws IOException {
		assertEquals("[1] \"a\"", convert(String.class, "text/plain", "[1] \"a\""));
		assertEquals("[1] \"a\"", convert(String.class, "application/text", "[1] \"a\""));
		// Text bodies skip both the validator and the monitor.
		assertEquals(List.of(), events);
		// A String declared under application/json still goes through Jackson, so "\"a\"" loses
		// its quotes.
		assertEquals("a", convert(String.class, "application/json", "\"a\""));
	}

	@Test
	void unreadableBodyIsReportedWithItsFirstHundredCharacters() {
		String content = "{" + "x".repeat(150);
		IOException thrown = assertThrows(IOException.class, () -> convert(ITEMS, "application/json", content));
		// The content is 151 characters, and the message keeps the first 100: the brace and 99
		// x's.
		assertEquals("Unable to read response body. Content: " + content.substring(0, 100), thrown.getMessage());
		// The stop event is still recorded although reading failed.
		assertEquals("stop " + ITEMS, events.getLast());
	}

	/** Converts the body with the converter that Retrofit finds through the factory, as a caller's call does. */
	private Object convert(Type type, String mediaType, String content) throws IOException {
		Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/")
				.addConverterFactory(new ResponseBodyConverterFactory(new ObjectMapper(), List.of(validator), monitor))
				.build();
		return retrofit.responseBodyConverter(type, new Annotation[0])
				.convert(ResponseBody.create(content, MediaType.get(mediaType)));
	}
}
