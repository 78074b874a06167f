/*
 * Adapts the Jackson mapper to Retrofit: for each response type Retrofit asks about, it builds a
 * ResponseBodyConverter holding a Jackson reader made for that type. Every converter it creates
 * shares the one mapper, validator list and profiler given at construction.
 */
package com.melnevo.core.rest.client.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

import org.conqat.lib.commons.function.BiConsumerWithException;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Lets Retrofit convert response bodies with a {@link ResponseBodyConverter}, using Jackson for the declared type.
 */
public class ResponseBodyConverterFactory extends Converter.Factory {

	private final ObjectMapper mapper;

	private final List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators;

	private final IBodyConverterProfilingMonitor profiler;

	public ResponseBodyConverterFactory(ObjectMapper mapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		this.mapper = mapper;
		this.customResponseValidators = customResponseValidators;
		this.profiler = profiler;
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		// This answers every type and ignores the annotations, so Retrofit never reaches a
		// converter factory registered after this one for response bodies. constructType keeps
		// generic arguments, which is why a List<Item> body comes back as Item records in the
		// test.
		return new ResponseBodyConverter<>(type, mapper.readerFor(mapper.constructType(type)), customResponseValidators,
				profiler);
	}
}
