/*
 * Feeds hand-written XML to one ResponseParser and checks the parsed Response field by field. The
 * three tests split the rules into well-formed session and config data, malformed or incomplete
 * values, and bodies, accounts, purchases, rewards and offers that attach to zones.
 */
package com.zalvebex.api.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvebex.FuseError;
import com.zalvebex.api.Response;
import com.zalvebex.caching.VastCacheConfig;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.login.Account;
import com.zalvebex.login.AccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The XML rules of each parser component, through the ResponseParser that runs them all.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own parser.
     */
    private final ResponseParser parser = new ResponseParser();

    @Test
    public void sessionBootstrapAndConfigsAreRead() throws Exception {
        Response response = parser.parse("<xml>"
                + "<session id='s-1' ad_fetch_ms='1500'/>"
                + "<bootstrap><utc_time>1700000000</utc_time>"
                + "<ad_config><auto_load><on_start>1</on_start><on_ad_close>true</on_ad_close></auto_load>"
                + "<vast><cache><num_ads><cell>2</cell><wifi>5</wifi></num_ads><size>50</size><ttl_s>60</ttl_s></cache></vast></ad_config>"
                + "<vastconfig vastVideoExpiry='0'/></bootstrap>"
                + "<zone_config vast_precache='4,2'>"
                + "<zone id='1' name='Default' enabled='1' freq='2' w='2,1'/>"
                + "<zone id='2' name='NoFreq' enabled='1' w='1'/>"
                + "</zone_config>"
                + "<ad_providers global_to='9000'><p id='2' class='a.B' enabled='1' rewarded='1'>"
                + "<ids><id name='unit'> u-1 </id><id name='empty'></id></ids></p></ad_providers>"
                + "</xml>");

        assertEquals("s-1", response.sessionID);
        // ad_fetch_ms on the session tag becomes autoFetchAdsDelay.
        assertEquals(Integer.valueOf(1500), response.autoFetchAdsDelay);
        assertEquals(1700000000L, response.serverTime);
        assertEquals(Boolean.TRUE, response.autoloadOnStart);
        // Only "1" is true.
        assertEquals(Boolean.FALSE, response.autoloadOnAdClose);
        // The four numbers of the VAST cache block arrive as one config object.
        assertEquals(new VastCacheConfig(2, 5, 50, 60, null), response.vastCacheConfig);
        // A vastVideoExpiry of 0 leaves the expiry unset, while 7 in the next test is kept.
        assertNull(response.vastExpiryDays);
        // The vast_precache list keeps its order.
        assertArrayEquals(new int[]{4, 2}, response.vastPriorityList);
        // A zone without a frequency is rejected.
        assertEquals(1, response.adZones.length);
        AdZone zone = response.adZones[0];
        // Zone names are lower-cased.
        assertEquals("default", zone.name);
        assertEquals(2, zone.frequency);
        // The waterfall comes back in its given order.
        assertEquals("2,1", zone.waterfall.asCsvString());
        // global_to on ad_providers becomes the global provider timeout.
        assertEquals(Integer.valueOf(9000), response.globalProviderTimeout);
        AdAdapterConfig config = response.adAdapterConfigs[0];
        assertEquals("a.B", config.className);
        assertTrue(config.isRewarded);
        // Id values are trimmed, and an empty id is left out of the map.
        assertEquals("u-1", config.providerIds.get("unit"));
        assertFalse(config.providerIds.containsKey("empty"));
    }

    @Test
    public void badValuesAreSkippedAndMissingOnesLeftUnset() throws Exception {
        Response response = parser.parse("<xml>"
                + "<session ad_fetch_ms='soon'/>"
                + "<bootstrap><utc_time>noon</utc_time>"
                + "<ad_config><vast><cache><size>big</size></cache></vast></ad_config>"
                + "<vastconfig vastVideoExpiry='7'/></bootstrap>"
                + "<ad_providers global_to='x'/>"
                + "<ad_bodies><body><values><v name='a'>1</v></values></body></ad_bodies>"
                + "<account_registered account='acc' fuse_id='' type='2' error='0'/>"
                + "<account_registered account='acc' fuse_id='f' type='x' error='0'/>"
                + "<purchase verified='1' tx_id='t'/>"
                + "</xml>");

        assertNull(response.sessionID);
        // A non-number in a numeric attribute leaves that field unset rather than failing the
        // parse.
        assertNull(response.autoFetchAdsDelay);
        // An unreadable utc_time gives -1 rather than null.
        assertEquals(-1, response.serverTime);
        // One bad number drops the whole cache config.
        assertNull(response.vastCacheConfig);
        assertEquals(Integer.valueOf(7), response.vastExpiryDays);
        // global_to='x' is dropped the same way.
        assertNull(response.globalProviderTimeout);
        // A body with no id attribute is not kept.
        assertEquals(0, response.adAdapterParameters.length);
        // Both accounts are rejected, one for its empty fuse_id and one for its non-numeric type.
        assertNull(response.userAccount);
        // This purchase has no o_tx_id and gives no verification, whereas the one in the next test
        // has both ids.
        assertNull(response.purchaseVerification);
    }

    @Test
    public void bodiesAccountsPurchasesRewardsAndOffersAreRead() throws Exception {
        Response response = parser.parse("<xml>"
                + "<zone_config><zone id='1' name='Default' enabled='1' freq='1' w='2'/>"
                + "<zone id='2' name='Offers' enabled='1' freq='1' w='3'/></zone_config>"
                + "<ad_bodies><body id='2'><values><v name='ttl_s'>600</v></values>"
                + "<beacons><b name='impression'>http://b/i</b></beacons><end_card><v name='script'>s</v></end_card></body></ad_bodies>"
                + "<rewards><reward zone_id='1' item_id='7' item='Coins' amount='10' preroll_msg='p' reward_msg='r'/>"
                + "<reward zone_id='9' item_id='1' amount='1'/></rewards>"
                + "<offers><offer id='21' zone_id='2' t='51' content_id='501' currency='gems' price='0.99' item='Gems' amount='100'/>"
                + "<offer id='22' zone_id='2' t='1' currency='coins' price='50' item='Sword' amount='1'/>"
                + "<offer zone_id='2' t='1'/></offers>"
                + "<account_registered account='acc' fuse_id='f-1' type='2' error='0'/>"
                + "<purchase tx_id='t' o_tx_id='o'/>"
                + "</xml>");

        // Body 2's values, beacons and end card land in three separate maps.
        assertEquals(2, response.adAdapterParameters[0].id);
        assertEquals("600", response.adAdapterParameters[0].values.get("ttl_s"));
        assertEquals("http://b/i", response.adAdapterParameters[0].beacons.get("impression"));
        assertEquals("s", response.adAdapterParameters[0].endCard.get("script"));
        AdZone rewarded = response.adZones[0];
        // The reward for zone 1 is attached to the Default zone; the one for zone 9 matches no
        // zone here.
        assertEquals(7, rewarded.rewardedObject.getInfo().rewardItemId);
        assertEquals(10, rewarded.rewardedObject.getInfo().rewardAmount);
        AdZone offers = response.adZones[1];
        // The offer whose t is 51 is read as the IAP offer and the one whose t is 1 as the virtual
        // goods offer; the offer with no id does not replace it.
        assertEquals(21, offers.IAPOfferObject.id);
        assertEquals(Integer.valueOf(501), offers.IAPOfferObject.contentId);
        assertEquals(22, offers.virtualGoodsOfferObject.id);
        // With no content_id the offer's contentId stays null.
        assertNull(offers.virtualGoodsOfferObject.contentId);
        // type '2' reads as AccountType.FACEBOOK and error '0' as NO_ERROR.
        assertEquals(new Account("acc", "f-1", AccountType.FACEBOOK, FuseError.NO_ERROR), response.userAccount);
        // A missing verified attribute reads as unknown.
        assertEquals(new VerifiedPurchase.VerificationResponse(-1, "t", "o"), response.purchaseVerification);
    }
}
