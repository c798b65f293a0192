/*
 * BaseApi implements Api by forwarding the attribute, invoke and batch calls to a dispatcher Api
 * supplied at construction. It also holds the type-name constants that invocation signatures are
 * built from. The array constants come from Class.getName on the runtime array types, giving names
 * such as "[Ljava.lang.String;" for String[] and "[S" for short[]. The primitive constants are the
 * plain keywords. Subclasses reach the dispatcher through getDispatcher and use the helpers to box
 * int arrays and to build signatures of one repeated type.
 */
package com.lorsaza.management.api.common;

import com.lorsaza.management.common.InvocationException;
import com.lorsaza.management.common.WrapperException;
import com.lorsaza.management.framework.client.Batch;

import java.util.Arrays;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.ObjectName;

public class BaseApi implements Api{
  private Api dispatcher;
  

  /**
   * Protected, so instances come only from subclasses or this package; the dispatcher is stored as
   * given.
   */
  protected BaseApi(Api dispatcher){
    this.dispatcher = dispatcher;
  }


  // type names used in signatures
  public static final String STRING_ARRAY_CLASS_NAME = new String[0].getClass().getName();
  /**
   * Derived from zero-length arrays at class initialisation, so each name is the JVM's own
   * descriptor for that array type.
   */
  public static final String OBJECT_ARRAY_CLASS_NAME = new Object[0].getClass().getName();
  public static final String LONG_ARRAY_CLASS_NAME = new long[0].getClass().getName();
  public static final String INT_ARRAY_CLASS_NAME = new int[0].getClass().getName();
  public static final String SHORT_ARRAY_CLASS_NAME = new short[0].getClass().getName();
  public static final String BYTE_ARRAY_CLASS_NAME = new byte[0].getClass().getName();
  public static final String BOOLEAN_ARRAY_CLASS_NAME = new boolean[0].getClass().getName();
  public static final String DOUBLE_ARRAY_CLASS_NAME = new double[0].getClass().getName();
  public static final String OBJECT_CLASS_NAME = Object.class.getName();
  public static final String STRING_CLASS_NAME = String.class.getName();
  public static final String PROPERTIES_CLASS_NAME = Properties.class.getName();
  public static final String BOOLEAN_CLASS_NAME = Boolean.class.getName();
  public static final String CHARACTER_CLASS_NAME = Character.class.getName();
  public static final String BYTE_CLASS_NAME = Byte.class.getName();
  public static final String SHORT_CLASS_NAME = Short.class.getName();
  public static final String INTEGER_CLASS_NAME = Integer.class.getName();
  public static final String LONG_CLASS_NAME = Long.class.getName();
  public static final String FLOAT_CLASS_NAME = Float.class.getName();
  public static final String DOUBLE_CLASS_NAME = Double.class.getName();

  /**
   * Used where an operation declares a primitive parameter; the matching argument is passed boxed,
   * for example an Integer against "int".
   */
  public static final String BOOLEAN_NAME = "boolean";
  public static final String CHAR_NAME = "char";
  public static final String BYTE_NAME = "byte";
  public static final String SHORT_NAME = "short";
  public static final String INT_NAME = "int";
  public static final String LONG_NAME = "long";
  public static final String FLOAT_NAME = "float";
  public static final String DOUBLE_NAME = "double";

  /**
   * These have no elements to change, so one instance can be shared by all callers that pass no
   * values.
   */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final long[] EMPTY_LONG_ARRAY = new long[0];
  public static final short[] EMPTY_SHORT_ARRAY = new short[0];
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];
  public static final double[] EMPTY_DOUBLE_ARRAY = new double[0];


  /*
   * Generic pass through methods
   */
  public Object getAttribute(ObjectName obj, String attr)
		  throws WrapperException,InvocationException{
	// Exceptions from the dispatcher propagate unchanged to the caller.
	return dispatcher.getAttribute(obj,attr);
  }

  public Object setAttribute(ObjectName obj, Attribute a) 
	      throws WrapperException, InvocationException{
	return dispatcher.setAttribute(obj,a);
  }

  public Object invoke(ObjectName mBean, String op) 
	      throws WrapperException, InvocationException{
	return dispatcher.invoke(mBean, op);
  }

  public Object invoke(ObjectName mBean, String op, Object[] params,
		String[] sig) throws WrapperException, InvocationException{

	// params and sig are matched position by position, so both must have the same length and
	// order.
	return dispatcher.invoke(mBean,op,params,sig);
  }

  public Object invokeBatch(Batch batch) 
	      throws WrapperException, InvocationException{
	return dispatcher.invokeBatch(batch);
  }

  protected Api getDispatcher(){
	return dispatcher;
  }

  protected Object[] createObjectArrayForIntArray(int[] values) {
	// An empty input gives an empty result, and a null input throws NullPointerException here. {4,
	// 7} becomes two Integer objects holding 4 and 7.
	Object[] objValues = new Object[values.length];
	for (int i = 0; i < values.length; ++i)
	  objValues[i] = new Integer(values[i]);
	return objValues;
  }

  /**
   * Generates a signature array of the given size with
   * every element equal to the parameter type
   */
  protected String[] spreadSignature( String type, int size ) {
	// spreadSignature(INT_NAME, 3) yields {"int", "int", "int"}. A size of 0 gives an empty array,
	// and a negative size throws NegativeArraySizeException.
	String[] sig = new String[size];
	Arrays.fill(sig, type);
	return sig;
  }
}
