/*
 * Checks that GetJsonData turns each row of a named array into a map of strings, and that bad
 * input gives an empty list.
 */
package com.lanvatia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetJsonDataTest {

    @Test
    public void rowsAsTextAndEmptyListForBadInput() {
        // Number values come back as text, so 7 becomes "7", and a JSON null becomes the text
        // "null".
        ArrayList<HashMap<String, String>> rows = GetJsonData.getData("{\"Table\":[{\"Id\":7,\"Date\":null},{\"Id\":\"8\"}]}", "Table");
        assertEquals(2, rows.size());
        assertEquals("7", rows.get(0).get("Id"));
        assertEquals("null", rows.get(0).get("Date"));
        assertEquals("8", rows.get(1).get("Id"));

        // Empty text, null, non-JSON text and a missing key all give an empty list.
        assertTrue(GetJsonData.getData("", "Table").isEmpty());
        assertTrue(GetJsonData.getData(null, "Table").isEmpty());
        assertTrue(GetJsonData.getData("Failed", "Table").isEmpty());
        assertTrue(GetJsonData.getData("{\"Other\":[]}", "Table").isEmpty());
    }
}
