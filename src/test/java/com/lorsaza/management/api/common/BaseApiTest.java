/*
 * Checks that BaseApi passes each of the five generic Api calls to the dispatcher it was built
 * with, in order, and returns the dispatcher's answer unchanged. Also checks BaseApi's signature
 * constants and array helpers.
 */
package com.lorsaza.management.api.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorsaza.management.framework.client.Batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.Test;

public class BaseApiTest {
  /** Records each call it gets and answers with its name. */
  static class RecordingDispatcher implements Api {
	/**
	 * Each entry is one call as a list of its name and arguments, so the whole log compares with
	 * equals.
	 */
	final List<Object> calls = new ArrayList<Object>();

	private Object record(Object... call) {
	  calls.add(Arrays.asList(call));
	  // Returning the call's name shows which dispatcher method ran; "invoke4" tells the
	  // four-argument invoke from the two-argument one.
	  return call[0];
	}
	public Object getAttribute(ObjectName obj, String attr) {
	  return record("getAttribute", obj, attr);
	}
	public Object setAttribute(ObjectName obj, Attribute a) {
	  return record("setAttribute", obj, a);
	}
	public Object invoke(ObjectName mBean, String op) {
	  return record("invoke", mBean, op);
	}
	public Object invoke(ObjectName mBean, String op, Object[] params, String[] sig) {
	  return record("invoke4", mBean, op, params, sig);
	}
	public Object invokeBatch(Batch batch) {
	  return record("invokeBatch", batch);
	}
  }

  /**
   * Passes the dispatcher to BaseApi's constructor and adds nothing else.
   */
  static class TestApi extends BaseApi {
	TestApi(Api dispatcher) {
	  super(dispatcher);
	}
  }

  @Test
  public void everyGenericCallReachesTheDispatcher() throws Exception {
	RecordingDispatcher dispatcher = new RecordingDispatcher();
	TestApi api = new TestApi(dispatcher);
	ObjectName name = new ObjectName("SMM:name=SMM");
	Attribute attr = new Attribute("a", "v");
	Object[] params = new Object[] { "x" };
	String[] sig = new String[] { BaseApi.STRING_CLASS_NAME };
	Batch batch = new Batch();

	assertEquals("getAttribute", api.getAttribute(name, "a"));
	assertEquals("setAttribute", api.setAttribute(name, attr));
	assertEquals("invoke", api.invoke(name, "op"));
	assertEquals("invoke4", api.invoke(name, "op", params, sig));
	assertEquals("invokeBatch", api.invokeBatch(batch));
	// Arrays inside these lists compare by reference, so the check holds only if BaseApi forwards
	// the very same params and sig arrays.
	assertEquals(Arrays.asList(
		Arrays.asList("getAttribute", name, "a"),
		Arrays.asList("setAttribute", name, attr),
		Arrays.asList("invoke", name, "op"),
		Arrays.asList("invoke4", name, "op", params, sig),
		Arrays.asList("invokeBatch", batch)), dispatcher.calls);
  }

  @Test
  public void signatureNamesAndHelpers() {
	// These are the JVM class names of String[] and short[], as Class.getName gives them.
	assertEquals("[Ljava.lang.String;", BaseApi.STRING_ARRAY_CLASS_NAME);
	assertEquals("[S", BaseApi.SHORT_ARRAY_CLASS_NAME);
	TestApi api = new TestApi(new RecordingDispatcher());
	// spreadSignature repeats one type name a given number of times; 2 gives two entries of "int".
	assertArrayEquals(new String[] { "int", "int" }, api.spreadSignature(BaseApi.INT_NAME, 2));
	// Each int is boxed into an Integer, one array element per value.
	assertArrayEquals(new Object[] { 3, 4 }, api.createObjectArrayForIntArray(new int[] { 3, 4 }));
  }
}
