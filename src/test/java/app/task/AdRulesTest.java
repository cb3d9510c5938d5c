/*
 * Checks how AdStrategy.getAdData chooses a network from a parsed config, one rule per test,
 * calling pick repeatedly to show that order and price are deterministic and that excluded
 * networks never win. parseLayers builds the id, layerid and strategy JSON for a single layer, so
 * each test states only weights, order and prices. Random weighted choices are checked by
 * collecting 40 picks into a set, where two distinct names show that both sides can win. The last
 * tests read limits, gaps and the self/platform split directly from AdStrategy and AdConfig.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrotix.sdk.ads.model.CustomAdData;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The selection rules: weights, order, price layers, bidding, ad_strategy_ctrl, ad_flow_ctrl, limits, gaps. */
public class AdRulesTest extends AdTestBase {
    /** A layer group of one layer "layer1" with the given weights/order, and network:price pairs priced on layer1. */
    void parseLayers(String type, String ctrl, String layer1, String base, String... priced) throws Exception {
        // For the pair "x:3" this appends ,'x':'default:x-0' to ids and
        // ,'x':[{'priority':1,'layer':'layer1:x-1','price':{'layer1':'default:3'}}] to layerIds;
        // substring(1) later drops the leading comma, so at least one pair is required.
        StringBuilder ids = new StringBuilder(), layerIds = new StringBuilder();
        for (String p : priced) {
            String[] np = p.split(":");
            ids.append(",'").append(np[0]).append("':'default:").append(np[0]).append("-0'");
            layerIds.append(",'").append(np[0]).append("':[{'priority':1,'layer':'layer1:").append(np[0])
                    .append("-1','price':{'layer1':'default:").append(np[1]).append("'}}]");
        }
        // A null base leaves out the base strategy, so only the layer can supply an ad.
        parse(ctrl, "{'id':{'" + type + "':{" + ids.substring(1) + "}},'layerid':{'" + type + "':{" + layerIds.substring(1) + "}},"
                + "'strategy':{'" + type + "':{'layer':[{'layer1':" + layer1 + "}]" + (base == null ? "" : ",'base':[" + base + "]") + "}}}", null);
    }

    @Test
    public void weightsSkipZeroAndUnfilledNetworksFallBackToAFilledOne() throws Exception {
        // Interstitial gives the first network weight 0, so it is never picked. For video only the
        // second network has a unit id, so the first network's weight of 100 cannot fill, and the
        // nofill event is raised before the fallback.
        parse("{}", "{'id':{'interstitial':{'admob':'default:i-a','facebook':'default:i-f'},'video':{'facebook':'default:v-f'}},"
                + "'strategy':{'interstitial':{'base':[{'weight':'admob:0,facebook:3'}]},'video':{'base':[{'weight':'admob:100,facebook:1'}]}}}", null);
        for (int i = 0; i < 5; i++) {
            assertEquals("facebook", pick("interstitial", "main"));
            assertEquals("facebook", pick("video", "main"));
        }
        assertTrue(events.contains("nofill admob"));
        parse("{}", "{'id':{'video':{'admob':'default:v-a','facebook':'default:v-f'}},'strategy':{'video':{'base':[{'weight':'admob:1,facebook:1'}]}}}", null);
        // With equal weights, both networks should appear within 40 picks; the chance that all 40
        // land on one side is 2 × 0.5^40 = 2^-39.
        assertEquals(2, picks("video", 40).size());
    }

    Set<String> picks(String type, int times) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < times; i++) {
            seen.add(pick(type, "main"));
        }
        return seen;
    }

    @Test
    public void orderRunsBeforeWeightsAndHomeDoesNotAdvanceIt() throws Exception {
        parse("{}", "{'id':{'banner':{'admob':'default:b-a','facebook':'default:b-f'}},"
                + "'strategy':{'banner':{'base':[{'order':'facebook,admob','weight':'admob:1,facebook:1'}]}}}", null);
        // Picks for page "home" return the network that is first in the order but do not advance
        // it; only "main" picks advance it, so the order is used up after two main picks.
        assertEquals("facebook", pick("banner", "home"));
        assertEquals("facebook", pick("banner", "home"));
        assertEquals("facebook", pick("banner", "main"));
        assertEquals("admob", pick("banner", "main"));
        assertNotNull(pick("banner", "main")); // order used up: by weight
    }

    @Test
    public void theHighestPriceWinsAndTiesFollowTheLayerOrder() throws Exception {
        // With prices 3, 2 and 2 and equal weights, the network priced 3 wins.
        parseLayers("interstitial", "{'ad_strategy_ctrl':1}", "{'weight':'admob:1,facebook:1,unity:1'}", null, "admob:3", "facebook:2", "unity:2");
        assertEquals("admob", pick("interstitial", "main"));
        // A price of 0 leaves only one network priced, so it wins every pick even though the
        // weights are equal.
        parseLayers("video", "{'ad_strategy_ctrl':1}", "{'weight':'admob:1,facebook:1'}", null, "admob:2", "facebook:0");
        assertEquals(Collections.singleton("admob"), picks("video", 10)); // the only priced ad, not the weights
        // Equal prices of 2 are broken by the layer's order: the network listed first wins the
        // first pick, and the next pick takes the other.
        parseLayers("native", "{'ad_strategy_ctrl':1}", "{'weight':'admob:1,facebook:1','order':'facebook,admob'}", null, "admob:2", "facebook:2");
        assertEquals("facebook", pick("native", "main"));
        assertEquals("admob", pick("native", "main"));
    }

    @Test
    public void groupWeightsPickTheLayerAndOnlyItsAdsCount() throws Exception {
        // Group weight layer1:0 means layer1's ad priced 5 is never considered. In layer2 only the
        // second network has a layer unit, so it wins every time even though the other network is
        // also weighted there.
        parse("{'ad_strategy_ctrl':1}", "{'id':{'native':{'admob':'default:a0','facebook':'default:f0'}},"
                + "'layerid':{'native':{'admob':[{'priority':1,'layer':'layer1:a1','price':{'layer1':'default:5'}}],"
                + "'facebook':[{'priority':1,'layer':'layer2:f2','price':{'layer2':'default:1'}}]}},"
                + "'strategy':{'native':{'layer':[{'weight':'layer1:0,layer2:1','layer1':{'weight':'admob:1'},'layer2':{'weight':'admob:1,facebook:1'}}]}}}", null);
        for (int i = 0; i < 5; i++) {
            assertEquals("facebook", pick("native", "main"));
        }
        // With both layers weighted 1, the layer is chosen at random, so each network appears
        // across 40 picks even though layer1's price is higher.
        parse("{'ad_strategy_ctrl':1}", "{'id':{'native':{'admob':'default:a0','facebook':'default:f0'}},"
                + "'layerid':{'native':{'admob':[{'priority':1,'layer':'layer1:a1','price':{'layer1':'default:5'}}],"
                + "'facebook':[{'priority':1,'layer':'layer2:f2','price':{'layer2':'default:1'}}]}},"
                + "'strategy':{'native':{'layer':[{'weight':'layer1:1,layer2:1','layer1':{'weight':'admob:1'},'layer2':{'weight':'facebook:1'}}]}}}", null);
        assertEquals(2, picks("native", 40).size());
    }

    @Test
    public void aBidAboveThePricesLoadsTheBiddingAdWhichWinsTheNextRequest() throws Exception {
        // The bidding entry's price of 4 beats the other network's 2, but it is not loaded yet.
        // The first pick returns the loaded network and starts the bidding load, and once that
        // load is done the bidding entry wins the next pick.
        parseLayers("interstitial", "{'ad_strategy_ctrl':1}", "{'weight':'admob:1,fbidding:1'}", null, "admob:2", "fbidding:4");
        assertFalse(FacebookBiddingManager.getInstance().isLoaded());
        assertEquals("admob", pick("interstitial", "main"));
        assertTrue(FacebookBiddingManager.getInstance().isLoaded());
        assertEquals("fbidding", pick("interstitial", "main"));
        assertTrue(AdSlotManager.interstitialSlots.get("fbidding").show(activity()));
    }

    @Test
    public void strategyCtrlChoosesBaseLayersOrLayersThenBase() throws Exception {
        // ad_strategy_ctrl 0 uses only base, which weights the second network; setting the field
        // to 1 switches to layers, where the first network is priced.
        parseLayers("video", "{'ad_strategy_ctrl':0}", "{'weight':'admob:1'}", "{'weight':'facebook:1'}", "admob:2", "facebook:1");
        assertEquals("facebook", pick("video", "main"));
        AdConfig.getInstance().adStrategyCtrl = 1;
        assertEquals("admob", pick("video", "main"));
        // With ctrl 1 and a layer that weights only a network with no layer units, nothing is
        // found and pick returns null; ctrl 2 then falls back to base.
        parseLayers("video", "{'ad_strategy_ctrl':1}", "{'weight':'unity:1'}", "{'weight':'facebook:1'}", "admob:2", "facebook:1");
        assertNull(pick("video", "main"));
        AdConfig.getInstance().adStrategyCtrl = 2;
        assertEquals("facebook", pick("video", "main"));
    }

    @Test
    public void flowCtrlPutsTheLayerOrderBeforeThePrice() throws Exception {
        String layer1 = "{'weight':'admob:1,facebook:1','order':'facebook'}";
        // With ad_flow_ctrl 0, price decides, so the network priced 3 beats the one listed in the
        // order; with 1, the order comes before price and the ordered network, priced 1, wins.
        parseLayers("video", "{'ad_strategy_ctrl':1,'ad_flow_ctrl':0}", layer1, null, "admob:3", "facebook:1");
        assertEquals("admob", pick("video", "main"));
        parseLayers("native", "{'ad_strategy_ctrl':1,'ad_flow_ctrl':1}", layer1, null, "admob:3", "facebook:1");
        assertEquals("facebook", pick("native", "main"));
    }

    @Test
    public void pageLimitsAndGaps() throws Exception {
        // The test expects banner's gap of 10 to read as 30, interstitial's 45 to stay 45, and
        // video's default of 0 to read as 1.
        parse("{'ad_gap':'banner:10,interstitial:45,default:0','show_ad_levels':'main:9'}", "{'id':{'interstitial':{'admob':'default:i'}},"
                + "'strategy':{'interstitial':{'base':[{'weight':'admob:1'}],'level':[{'show_ad_level':'main:3,home:1'},{'priority':5,'show_ad_level':'main:7'}]},"
                + "'video':{'base':[{'weight':'admob:1'}]}}}", null);
        // The priority-5 level entry replaces the other entry as a whole: main reads 7, and home,
        // which that entry leaves out, reads 0.
        assertEquals(7, AdStrategy.getInstance().getAdLimitCount("interstitial", "main"));
        assertEquals(0, AdStrategy.getInstance().getAdLimitCount("interstitial", "home"));
        // Video has no level entries, so the top-level show_ad_levels main:9 does not apply to it
        // and it reads 0.
        assertEquals(0, AdStrategy.getInstance().getAdLimitCount("video", "main"));
        assertEquals(30, AdConfig.getInstance().getAdGap("banner"));
        assertEquals(45, AdConfig.getInstance().getAdGap("interstitial"));
        assertEquals(1, AdConfig.getInstance().getAdGap("video"));
    }

    @Test
    public void adWeightSplitsSelfAndPlatformAdsAndCustomNativeUsesTheReadyNetwork() throws Exception {
        // ad_weight pairs are platform:self. Banner 0:100 still shows but has no platform ad, and
        // native 100:0 turns self ads off.
        parse("{'ad_weight':[{'adtype':'banner','weight':'0:100'},{'adtype':'native','weight':'100:0'}]}",
                "{'id':{'native':{'facebook':'default:n-f'}},'strategy':{'native':{'base':[{'weight':'facebook:1'}]}}}", null);
        assertTrue(AdConfig.getInstance().shouldShow("banner", "main"));
        assertFalse(AdConfig.getInstance().isAdAvailable("banner", "main"));
        assertFalse(AdConfig.getInstance().isSelfAdEnabled("native", "main"));
        assertTrue(AdConfig.getInstance().isAdAvailable("native", "main"));
        assertFalse(AdConfig.getInstance().isAdAvailable("video", "main")); // no rule for video
        // When the network is named, getCustomAdData returns that network's native data already
        // loaded.
        CustomAdData custom = AdStrategy.getInstance().getCustomAdData("native", "facebook", "main");
        assertEquals("facebook", custom.getAdtype());
        assertTrue(custom.getNativeAd().isLoaded());
        parse("{'ad_weight':[{'adtype':'native','weight':'100:0'}]}", "{'id':{'native':{'facebook':'default:n-f','admob':'default:n-a'}},'strategy':{'native':{'base':[{'weight':'facebook:1,admob:1'}]}}}", null);
        Set<String> networks = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            // With a null network it chooses among the ready networks, so both appear over 40
            // calls.
            networks.add(AdStrategy.getInstance().getCustomAdData("native", null, "main").getAdtype());
        }
        assertEquals(2, networks.size());
    }
}
