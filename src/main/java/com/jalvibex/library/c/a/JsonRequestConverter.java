/*
 * Turns a JsonSerializable request value into a JSON RequestBody encoded as UTF-8 for Retrofit;
 * for any other value it returns null.
 */
package com.jalvibex.library.c.a;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;

@SuppressWarnings("unchecked")
class JsonRequestConverter<T> implements Converter<T, RequestBody>
{
	private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	@Override
	public RequestBody convert(T value) throws IOException
	{
		// Ignore types other than JsonSerializable
		if(!(value instanceof JsonSerializable))
			return null;

		String jsonStr = JsonUtils.toJsonString(((JsonSerializable) value).toJsonObject());

		// The string is written through a UTF-8 writer into an in-memory okio buffer; closing the
		// writer flushes it, so the byte string read next is complete.
		Buffer buffer = new Buffer();
		Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
		writer.write(jsonStr);
		writer.close();

		return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString());
	}
}
