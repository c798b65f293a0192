package com.lorsaza.management.framework.client;

/**
 * A batch of calls handed to Api.invokeBatch as one unit.
 */
public class Batch {
}
