/*
 * Decodes a Retrofit response body into one of five response classes, picked by comparing the
 * stored Type with each class.
 */
package com.jalvibex.library.c.a;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;

import com.jalvibex.library.c.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

@SuppressWarnings("unchecked")
class JsonResponseConverter<T> implements Converter<ResponseBody, T>
{
	private Type responseType;

	public JsonResponseConverter(Type responseType)
	{
		this.responseType = responseType;
	}

	@Override
	public T convert(ResponseBody value) throws IOException
	{
		T result = null;

		// Only exact class matches are decoded; any other type, including a parameterized one,
		// returns null without reading the body. Two classes use their own fromJsonString, and the
		// other three go through JsonUtils.fromJson with the class's creator, which logs and
		// returns null on malformed JSON.
		if(this.responseType == CreateSessionResponse.class)
			result = (T) CreateSessionResponse.fromJsonString(value.string());
		else if(this.responseType == CreateIssueResponse.class)
			result = (T) CreateIssueResponse.fromJsonString(value.string());
		else if(this.responseType == EmptyResponse.class)
			result = (T) JsonUtils.fromJson(value.string(), EmptyResponse.FROM_JSON_CREATOR);
		else if(this.responseType == AddMessageResponse.class)
			result = (T) JsonUtils.fromJson(value.string(), AddMessageResponse.FROM_JSON_CREATOR);
		else if(this.responseType == GetMessagesResponse.class)
			result = (T) JsonUtils.fromJson(value.string(), GetMessagesResponse.FROM_JSON_CREATOR);

		return result;
	}
}
