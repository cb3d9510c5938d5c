/*
 * Lets slots and bidding be ranked against each other by name, layer and price.
 */
package app.task;

/**
 * A loaded ad that can be compared by price: a slot or the bidding manager.
 */
public interface PricedAd {
    String getName();

    /** The layer the loaded ad id belongs to, or null for none. */
    String getLayer();

    Float getPrice();
}
