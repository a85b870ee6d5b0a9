package org.dalvevio.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.dalvevio.powergrid.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The package's JSON types: parsing into own types, Merge, conversions, escaping and JSONStringer.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONTest {

	private static JSONObject parse(String p_sText) {
		return (JSONObject) new JSONTokener(p_sText.replace('\'', '"')).nextValue();
	}

	// Parsing

	@Test
	public void nestedTextParsesIntoOwnTypesAtEveryDepth() {
		JSONObject xData = Util.ParseJSON("{\"a\":{\"b\":[{\"c\":{\"d\":[5]}}]}}");
		JSONObject xC = xData.optJSONObject("a").optJSONArray("b").getJSONObject(0).optJSONObject("c");
		assertEquals(5, xC.optJSONArray("d").optInt(0));
	}

	@Test
	public void badTextMakesParseJSONReturnNull() {
		assertNull(Util.ParseJSON("{\"a\":[1,"));
		assertNull(Util.ParseJSON("{\"a\" 1}"));
	}

	// Merge

	@Test
	public void mergeGoesDeepIntoObjectsAndReplacesArraysAndPlainValues() {
		JSONObject xData = parse("{'ly':{'1':{'x':1,'y':2},'2':{'x':3}},'ld':[1,2],'v':1,'o':{'p':1}}");
		JSONObject xLY = xData.optJSONObject("ly");
		xData.Merge(parse("{'ly':{'1':{'x':9},'3':{'x':4}},'ld':[7],'v':0,'o':5}"));

		assertSame(xLY, xData.optJSONObject("ly"));
		assertEquals(9, xLY.optJSONObject("1").optInt("x"));
		assertEquals(2, xLY.optJSONObject("1").optInt("y"));
		assertEquals(3, xLY.optJSONObject("2").optInt("x"));
		assertEquals(4, xLY.optJSONObject("3").optInt("x"));
		assertEquals(1, xData.optJSONArray("ld").length());
		assertEquals(7, xData.optJSONArray("ld").optInt(0));
		assertEquals(0, xData.optInt("v"));
		assertEquals(5, xData.optInt("o"));

		xLY.remove("2");
		xData.Merge(parse("{'ly':{'1':{'y':8}}}"));
		assertNull(xData.optJSONObject("ly").optJSONObject("2"));
	}

	// Conversions

	@Test
	public void numericStringIsReadAsNumber() {
		JSONObject xData = parse("{'n':'42'}");
		assertEquals(42, xData.optInt("n"));
		assertEquals(42L, xData.optLong("n", 0));
	}

	@Test
	public void longStoredWithPutOptIsReadBackWithOptLong() {
		assertEquals(1234567890123L, parse("{}").putOpt("id", 1234567890123L).optLong("id"));
	}

	@Test
	public void missingKeyGivesDefaultOrFallback() {
		JSONObject xData = parse("{}");
		assertEquals(0, xData.optInt("k"));
		assertEquals(-1, xData.optInt("k", -1));
		assertEquals(0L, xData.optLong("k"));
		assertEquals(7L, xData.optLong("k", 7));
		assertEquals("", xData.optString("k"));
		assertEquals("f", xData.optString("k", "f"));
		assertNull(xData.optString("k", null));
		assertEquals(1.5, xData.optDouble("k", 1.5), 0);
		assertEquals(0.5f, xData.optFloat("k", 0.5f), 0);
		assertEquals(true, xData.optBoolean("k", true));
	}

	// Writing

	@Test
	public void toStringEscapesSoTheValueParsesBack() {
		String sValue = "q\"b\\s/n\nt\tc\u0001e\u001f";
		JSONObject xData = parse("{'o':{}}");
		xData.optJSONObject("o").putOpt("s", sValue);
		String sText = xData.toString();

		assertFalse(sText.matches("(?s).*[\\x00-\\x1f].*"));
		assertEquals(sValue, parse(sText).optJSONObject("o").optString("s"));
	}

	@Test
	public void stringerGivesTextOfBalancedBuild() {
		JSONString xRaw = new JSONString() {
			public String toJSONString() {
				return "[true]";
			}
		};
		String sText = new JSONStringer().object().key("a").array().value(1).value("x").object()
				.endObject().endArray().key("b").value(xRaw).endObject().toString();
		assertEquals("{\"a\":[1,\"x\",{}],\"b\":[true]}", sText);
	}

	@Test
	public void stringerGivesNullForUnbalancedBuild() {
		assertNull(new JSONStringer().object().key("a").array().value(1).endArray().toString());
	}

}
