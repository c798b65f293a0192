/*
 * Declares the generic calls a dispatcher answers. They read or write an attribute of a named
 * object, invoke an operation with or without parameters, and run a Batch. Each can fail with
 * WrapperException or InvocationException.
 */
package com.lorsaza.management.api.common;

import com.lorsaza.management.common.InvocationException;
import com.lorsaza.management.common.WrapperException;
import com.lorsaza.management.framework.client.Batch;

import javax.management.Attribute;
import javax.management.ObjectName;

/**
 * The generic calls: attributes, invocations and batches on named objects.
 */
public interface Api {
  public Object getAttribute(ObjectName obj, String attr)
		  throws WrapperException, InvocationException;

  public Object setAttribute(ObjectName obj, Attribute a)
		  throws WrapperException, InvocationException;

  public Object invoke(ObjectName mBean, String op)
		  throws WrapperException, InvocationException;

  /**
   * As in JMX, sig[i] names the type of params[i].
   */
  public Object invoke(ObjectName mBean, String op, Object[] params, String[] sig)
		  throws WrapperException, InvocationException;

  public Object invokeBatch(Batch batch)
		  throws WrapperException, InvocationException;
}
