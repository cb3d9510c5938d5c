/*
 * Ad failure kinds: network problem, no ad available, or internal failure.
 */
package com.galrotix.sdk.adboost;

public enum AdError {
    NETWORK_ERROR, NO_FILL, INTERNAL_ERROR
}
