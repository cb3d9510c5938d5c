/*
 * Single public field; instances live in the SelfAdData.images lists.
 */
package com.galrotix.sdk.adboost.model;

/**
 * One picture of a self ad; imgurl is a path under AdConstants.resourceHost.
 */
public class SelfImageInfo {
    public String imgurl;
}
