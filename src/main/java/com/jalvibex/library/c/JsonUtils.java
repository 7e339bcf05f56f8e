package com.jalvibex.library.c;

import com.jalvibex.library.util.JalvibexLogger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to work with JSON.
 */
public class JsonUtils
{
	private static final String TAG = JsonUtils.class.getSimpleName();

	private static final Set<Class<?>> boxedTypes = createBoxedTypes();

	/**
	 * Converts <code>json</code> object to Java map.
	 *
	 * @param json <code>JSONObject</code> or <code>JSONArray</code> to be converted.
	 * @param <V>  The type of values in the converted map.
	 * @return Converted map or <code>null</code> if <code>json</code> is not a <code>JSONObject</code> or
	 *         a <code>JSONArray</code>.
	 * @throws JSONException when any JSON exceptions occurred during the conversion.
	 */
	public static <V> HashMap<String, V> toMap(Object json) throws JSONException
	{
		if(json instanceof JSONObject)
			return jsonObjectToMap((JSONObject) json);
		else if(json instanceof JSONArray)
			return jsonArrayToMap((JSONArray) json);
		else
			return null;
	}

	/**
	 * Nested objects become nested maps; JSONArray values are stored as they are, not converted.
	 */
	private static <V> HashMap<String, V> jsonObjectToMap(JSONObject json) throws JSONException
	{
		HashMap<String, V> result = new HashMap<>(json.length());

		for(Iterator<String> keys = json.keys(); keys.hasNext();)
		{
			String key = keys.next();

			// JSON null is stored as a Java null value rather than JSONObject.NULL.
			if(json.isNull(key))
			{
				result.put(key, null);
			}
			else
			{
				Object value = json.get(key);
				if(value instanceof JSONObject)
					result.put(key, (V) jsonObjectToMap((JSONObject) value));
				else
					result.put(key, (V) value);
			}
		}

		return result;
	}

	/**
	 * Expects an array of [key, value] pairs, e.g. [["a",1],["b",2]] gives {a=1, b=2}; extra pair
	 * elements are ignored.
	 */
	private static <V> HashMap<String, V> jsonArrayToMap(JSONArray json) throws JSONException
	{
		HashMap<String, V> result = new HashMap<>(json.length());

		for(int i = 0; i < json.length(); i++)
		{
			JSONArray keyValue = json.getJSONArray(i);
			result.put(keyValue.getString(0), (V) keyValue.get(1));
		}

		return result;
	}

	/**
	 * @return <code>String</code> representation of <code>jsonObject</code>.
	 * @see JSONObject#toString()
	 */
	public static String toJsonString(JSONObject jsonObject)
	{
		return jsonObject.toString();
	}

	/**
	 * Converts list of <code>JsonSerializable</code> objects to <code>JSONArray</code>.
	 *
	 * @return <code>JSONArray</code> that represents <code>list</code>.
	 */
	public static JSONArray toJsonArray(List<? extends JsonSerializable> list)
	{
		JSONArray jsonArray = new JSONArray();
		for(int i = 0; i < list.size(); i++)
			jsonArray.put(list.get(i).toJsonObject());

		return jsonArray;
	}

	/**
	 * Converts <code>jsonArray</code> to <code>ArrayList</code> of <code>String</code>.
	 *
	 * @return <code>ArrayList</code> of <code>String</code> with all elements from <code>jsonArray</code>.
	 */
	public static ArrayList<String> toStringList(JSONArray jsonArray) throws JSONException
	{
		ArrayList<String> list = new ArrayList<>(jsonArray.length());
		for(int i = 0; i < jsonArray.length(); i++)
			list.add(jsonArray.getString(i));

		return list;
	}

	/**
	 * Creates instance of <code>T</code> from <code>jsonStr</code>.
	 *
	 * @return <code>T</code> instance or <code>null</code> if the object can't to be created or
	 *         <code>jsonStr</code> refers to <code>null</code>.
	 */
	public static <T extends JsonSerializable> T fromJson(String jsonStr, JsonCreator<T> creator)
	{
		if(jsonStr == null)
			return null;

		try
		{
			return creator.create(new JSONObject(jsonStr));
		}
		catch(Exception ex)
		{
			JalvibexLogger.logError(TAG, "Failed to parse json for: " + jsonStr, ex);
			return null;
		}
	}

	/**
	 * Creates <code>List</code> of <code>T</code> instances from <code>jsonStr</code>.
	 *
	 * @return <code>List</code> of <code>T</code> instances or <code>null</code> if the list can't to be
	 *         created or <code>jsonStr</code> refers to <code>null</code>.
	 */
	public static <T extends JsonSerializable> ArrayList<T> fromJsonList(String jsonStr, JsonCreator<T> creator)
	{
		if(jsonStr == null)
			return null;

		try
		{
			return fromJsonArray(new JSONArray(jsonStr), creator);
		}
		catch(Exception ex)
		{
			JalvibexLogger.logError(TAG, "Failed to parse json for: " + jsonStr, ex);
			return null;
		}
	}

	/**
	 * Creates <code>List</code> of <code>T</code> instances from <code>jsonArray</code>.
	 *
	 * @return <code>List</code> of <code>T</code> instances or <code>null</code> if the list can't to be
	 *         created or <code>jsonArray</code> refers to <code>null</code>.
	 */
	public static <T extends JsonSerializable> ArrayList<T> fromJsonArray(JSONArray jsonArray, JsonCreator<T> creator)
	{
		// Elements for which the creator returns null are dropped, so the result may be shorter
		// than the array.
		if(jsonArray == null)
			return null;

		try
		{
			ArrayList<T> list = new ArrayList<>(jsonArray.length());
			for(int i = 0; i < jsonArray.length(); i++)
			{
				T object = creator.create(jsonArray.getJSONObject(i));
				if(object != null)
					list.add(object);
			}

			return list;
		}
		catch(Exception ex)
		{
			JalvibexLogger.logError(TAG, "Failed to parse json for: " + jsonArray.toString(), ex);
			return null;
		}
	}

	public static JSONObject toJsonObject(Map<String, ? extends Object> map) throws JSONException
	{
		return mapToJson(map);
	}

	private static JSONObject mapToJson(Map<?, ?> map) throws JSONException
	{
		if(map == null)
			return null;

		JSONObject result = new JSONObject();
		for(Map.Entry<?, ?> entry : map.entrySet())
		{
			// Non-String keys, including null keys, are skipped, so the null-key branch below
			// never applies.
			if(!(entry.getKey() instanceof String))
				continue;

			String key = entry.getKey() == null ? JSONObject.NULL.toString() : (String) entry.getKey();
			Object value = toJsonValue(entry.getValue());

			result.put(key, value);
		}

		return result;
	}

	/**
	 * Maps are converted recursively, null becomes JSONObject.NULL, and anything not directly
	 * storable in JSON is flattened to a string.
	 */
	public static Object toJsonValue(Object value) throws JSONException
	{
		if(value == null)
			return JSONObject.NULL;

		if(value instanceof Map)
			return mapToJson((Map) value);

		if(!isJsonValue(value))
			return valueToString(value, false);

		return value;
	}

	/**
	 * Builds a JSON-like text; embrace quotes strings and unknown objects, and is always set for
	 * nested elements. Quotes inside strings are not escaped.
	 */
	public static String valueToString(Object value, boolean embrace)
	{
		if(value == null)
			return null;

		StringBuilder sb = new StringBuilder();

		Class<?> type = value.getClass();
		if(type.isPrimitive() || boxedTypes.contains(type))
		{
			// Boxed values are lower-cased, so Boolean.TRUE prints as "true" and 1.0E10 as
			// "1.0e10".
			sb.append(value.toString().toLowerCase());
		}
		else if(type == String.class)
		{
			sb.append(embrace ? "\"" + value.toString() + "\"" : value.toString());
		}
		else if(type.isArray())
		{
			sb.append("[");
			for(int j = 0; j < Array.getLength(value); j++)
			{
				if(j > 0)
					sb.append(", ");

				sb.append(valueToString(Array.get(value, j), true));
			}

			sb.append("]");
		}
		else if(value instanceof List)
		{
			List list = (List)value;

			sb.append("[");
			for(int j = 0; j < list.size(); j++)
			{
				if(j > 0)
					sb.append(", ");

				sb.append(valueToString(list.get(j), true));
			}

			sb.append("]");
		}
		else if(value instanceof Map)
		{
			Map map = (Map)value;
			int validCounter = 0;

			sb.append("{");

			for(Object entryObj : map.entrySet())
			{
				Map.Entry entry = (Map.Entry)entryObj;

				// validCounter only counts written entries, so separators go between entries,
				// never before the first.
				if(validCounter > 0)
					sb.append(", ");

				sb.append("\"" + entry.getKey() + "\": " + valueToString(entry.getValue(), true));

				validCounter++;
			}

			sb.append("}");
		}
		else if(value instanceof Dictionary)
		{
			Dictionary dictionary = (Dictionary)value;

			int validCounter = 0;

			sb.append("{");

			for(Enumeration e = dictionary.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();

				if(validCounter > 0)
					sb.append(", ");

				sb.append("\"" + key + "\": " + valueToString(dictionary.get(key), true));

				validCounter++;
			}

			sb.append("}");
		}
		else
		{
			// any other object is printed via toString(), quoted when embrace is set
			sb.append(embrace ? "\"" + value.toString() + "\"" : value.toString());
		}

		return sb.toString();
	}

	/**
	 * Only these exact classes pass; subclasses and types like Short or Byte are turned into
	 * strings by toJsonValue. Throws on a null argument.
	 */
	public static boolean isJsonValue(Object value)
	{
		Class<?> type = value.getClass();
		return value == JSONObject.NULL ||
				type == JSONObject.class ||
				type == JSONArray.class ||
				type == String.class ||
				type == Boolean.class ||
				type == Integer.class ||
				type == Long.class ||
				type == Double.class ||
				type == Float.class;
	}

	private static Set<Class<?>> createBoxedTypes()
	{
		Set<Class<?>> set = new HashSet<>();
		set.add(Boolean.class);
		set.add(Byte.class);
		set.add(Short.class);
		set.add(Integer.class);
		set.add(Long.class);
		set.add(Float.class);
		set.add(Double.class);
		return set;
	}

	private JsonUtils()
	{
	}
}
