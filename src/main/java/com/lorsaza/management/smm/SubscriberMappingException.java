/*
 * Checked exception with a message only, thrown by SubscriberMappings when mappings fail parsing
 * or validation.
 */
package com.lorsaza.management.smm;

public class SubscriberMappingException extends Exception {
    public SubscriberMappingException(String message) {
        super(message);
    }
}
