package com.jalvibex.library.c;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void dictionaryBecomesAJsonObjectText() throws Exception {
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("screen", "cart");

        JSONObject parsed = new JSONObject(JsonUtils.valueToString(table, false));

        assertEquals("cart", parsed.getString("screen"));
    }
}
