package com.jalvibex.library.c.a;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands Retrofit the JSON body converters of this package.
 */
public final class JalvibexJsonConverterFactory extends Converter.Factory
{
	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit)
	{
		return new JsonResponseConverter<>(type);
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit)
	{
		return new JsonRequestConverter<>();
	}
}
