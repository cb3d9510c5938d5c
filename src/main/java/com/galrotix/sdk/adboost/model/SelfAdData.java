/*
 * Plain data holder for one self-served ad whose public fields are filled elsewhere; pictures are
 * grouped in lists under a type key.
 */
package com.galrotix.sdk.adboost.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One ad of the SDK's own inventory: a promoted app with its texts and pictures by type ("l" is
 * the large picture).
 */
public class SelfAdData {
    public String title;
    public String sdesc;
    /** The picture or icon shown, for reports. */
    public String res;
    public String icon;
    public String iconurl;
    public String pkgname;
    public Map<String, List<SelfImageInfo>> images = new HashMap<String, List<SelfImageInfo>>();

    /**
     * Picks uniformly at random among the pictures of the type, or returns null when the type is
     * absent or its list is empty; for example, three "l" pictures give index 0, 1 or 2.
     */
    public SelfImageInfo getRandomImageByType(String type) {
        List<SelfImageInfo> list = images.get(type);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(new Random().nextInt(list.size()));
    }
}
