package com.jalvibex.library.c;

import org.json.JSONObject;

/**
 * Any class that implement this interface can be serialized to JSON.
 */
public interface JsonSerializable
{
	/**
	 * @return <code>JSONObject</code> representation of an object.
	 */
	JSONObject toJsonObject();
}
