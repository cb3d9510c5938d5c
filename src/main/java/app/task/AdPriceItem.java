/*
 * Plain holder; AdSlot reads adId, layer and price while it loads.
 */
package app.task;

/**
 * One ad id of a network on a price layer ("default" is the unpriced fallback).
 */
public class AdPriceItem {
    public String adId;
    public String layer;
    public float price;
    public String name;
}
