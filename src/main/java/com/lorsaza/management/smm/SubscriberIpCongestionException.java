/*
 * Subtype of SubscriberMappingException carrying just a message, created only within this package.
 */
package com.lorsaza.management.smm;

public class SubscriberIpCongestionException extends SubscriberMappingException {
    SubscriberIpCongestionException(String message) {
        super(message);
    }
}
