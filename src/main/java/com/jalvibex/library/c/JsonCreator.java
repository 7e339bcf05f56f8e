package com.jalvibex.library.c;

import org.json.JSONObject;

/**
 * Produces instances of <code>T</code> for supplied <code>JSONObject</code>.
 *
 * @param <T> the type. Must extend the <code>JsonSerializable</code> interface.
 */
public interface JsonCreator<T extends JsonSerializable>
{
	/**
	 * Creates instance of <code>T</code> from <code>jsonObject</code>.
	 *
	 * @param jsonObject the json object that represents instance of <code>T</code>.
	 * @return <code>T</code> instance or <code>null</code> if the object can't to be created.
	 */
	T create(JSONObject jsonObject);
}
