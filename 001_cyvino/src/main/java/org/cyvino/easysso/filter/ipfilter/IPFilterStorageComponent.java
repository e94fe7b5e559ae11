/*
 * Stores the IP filter settings in plugin settings and serves them through a cluster cached
 * reference. On a miss or after a reset, the supplier reads all five settings with their defaults,
 * parses the lists, and records the load time. Every read first runs checkTimestampRefresh, which
 * resets the cache once more than the configured number of days has passed since the last load.
 * Writes save the raw values and reset the cache. afterPropertiesSet must run before any read,
 * because the cache reference is null until then.
 */
package org.cyvino.easysso.filter.ipfilter;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.filter.ipfilter.api.IPFilterStorage;
import org.cyvino.easysso.ntlm.config.PluginSettings;

@Component
public  class IPFilterStorageComponent implements InitializingBean, IPFilterStorage {
    /**
     * These are the persisted setting keys; renaming one loses access to values already saved
     * under the old key.
     */
    private static final String CACHE_KEY = "easysso.library.ipCacheKey";
    private static final String REGEX_WHITE_LIST = "includedIPAddresses";
    private static final String RANGE_WHITE_LIST = "ipFilterRangeWhiteList";
    private static final String REGEX_BLACK_LIST = "ipFilterRegexBlackList";
    private static final String RANGE_BLACK_LIST = "ipFilterRangeBlackList";
    private static final String IPCACHE_REFRESH_PERIOD = "cacheRefreshPeriod";

    private static final String DEFAULT_REGEX_WHITE_LIST = "";
    private static final String DEFAULT_RANGE_WHITE_LIST = "#192.168.1.10-192.168.1.50";
    private static final String DEFAULT_REGEX_BLACK_LIST = "";
    private static final String DEFAULT_RANGE_BLACK_LIST = "";
    /**
     * The default refresh period is 15, read as days by checkTimestampRefresh.
     */
    private static final String DEFAULT_IPCACHE_REFRESH_PERIOD = "15";

    /**
     * This is 86,400,000 ms.
     */
    public static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Only the supplier updates this. Because ipFilterCache.get() runs before the comparison, a
     * first read loads the data and sets the timestamp before it is checked.
     */
    private long lastLoadTimestamp = 0;

    private final CacheManager cacheManager;
    private CachedReference<IPFilterData> ipFilterCache;
    private PluginSettings pluginSettings;

    private final static Logger log = Logger
            .getLogger(IPFilterStorageComponent.class);

    @Autowired
    public IPFilterStorageComponent(PluginSettingsFactory pluginSettingsFactory, CacheManager cacheManager) {

        this.cacheManager = cacheManager;
        pluginSettings = new PluginSettings(pluginSettingsFactory);

    }

    @Override
    public void afterPropertiesSet() {
        // Entries expire after one hour with no access. The cache is cluster-wide and replicates
        // by invalidation, so other nodes reload through the supplier instead of receiving copies.
        ipFilterCache = cacheManager.getCachedReference(CACHE_KEY, new IPFilterCacheSupplier(),
                new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.HOURS).remote().replicateViaInvalidation().build());
    }

    private void checkTimestampRefresh() {
        String refreshPeriodString = ipFilterCache.get().getIpCacheRefreshPeriod();


        // The setter stores only digit strings within the int range.
        int refreshPeriod = Integer.valueOf(refreshPeriodString);

        // The cast to long keeps the product from overflowing. 15 days is 1,296,000,000 ms, but 25
        // days would be 2,160,000,000, which is past Integer.MAX_VALUE.
        if (System.currentTimeMillis() - lastLoadTimestamp > (long) refreshPeriod * MILLIS_PER_DAY) {
            log.debug("Refresh period expired. Resetting IPFilterCache.");
            // After a reset, the next get runs the supplier again, which reloads from settings and
            // moves lastLoadTimestamp forward.
            ipFilterCache.reset();

        }
    }

    @Override
    public boolean isRequestToIgnore(HttpServletRequest hreq) {
        checkTimestampRefresh();
        // The allow or deny decision itself is made by IPFilterTools, using the cached data.
        return IPFilterTools.isRequestToIgnore(hreq, ipFilterCache.get());
    }

    @Override
    public IPFilterData getIpFilterData() {
        checkTimestampRefresh();
        return ipFilterCache.get();
    }
    @Override
    public void setIpFilterData(IPFilterConfig ipFilterConfig)
    {
        // The raw text is stored without parsing; the admin resource validates it before calling
        // this method.
        pluginSettings.put(REGEX_WHITE_LIST, ipFilterConfig.getIpFilterRegexWhiteList());
        pluginSettings.put(REGEX_BLACK_LIST,ipFilterConfig.getIpFilterRegexBlackList());

        pluginSettings.put(RANGE_WHITE_LIST,ipFilterConfig.getIpFilterRangeWhiteList());
        pluginSettings.put(RANGE_BLACK_LIST,ipFilterConfig.getIpFilterRangeBlackList());

        // keep only the digits of the refresh period
        String ipCacheRefreshPeriod = ipFilterConfig.getIpCacheRefreshPeriod().replaceAll("\\D","");
        // If nothing is left after stripping, as with "abc" or "", or the digits exceed the int
        // range that checkTimestampRefresh reads, the previously stored period is kept. The
        // config's period must not be null, since replaceAll is called on it.
        if (!ipCacheRefreshPeriod.equals("") && new BigInteger(ipCacheRefreshPeriod).bitLength() < Integer.SIZE) {
            pluginSettings.put(IPCACHE_REFRESH_PERIOD, ipCacheRefreshPeriod);
        }

        // Drops the cached value so the next read picks up the values just saved.
        ipFilterCache.reset();
    }


    /**
     * A missing setting falls back to its default, so every raw field ends up non-null.
     */
    private IPFilterData getIPFilterDataFromDatabase() {

        IPFilterData ipFilterData = new IPFilterData();

        ipFilterData.setRegexWhiteList(pluginSettings.getString(REGEX_WHITE_LIST, DEFAULT_REGEX_WHITE_LIST));
        ipFilterData.setRegexBlackList(pluginSettings.getString(REGEX_BLACK_LIST, DEFAULT_REGEX_BLACK_LIST));

        ipFilterData.setRangeWhiteList(pluginSettings.getString(RANGE_WHITE_LIST, DEFAULT_RANGE_WHITE_LIST));
        ipFilterData.setRangeBlackList(pluginSettings.getString(RANGE_BLACK_LIST, DEFAULT_RANGE_BLACK_LIST));

        ipFilterData.setIpCacheRefreshPeriod(pluginSettings.getString(IPCACHE_REFRESH_PERIOD, DEFAULT_IPCACHE_REFRESH_PERIOD));

            // The parsed lists are set only after all four parses succeed. If any one fails, the
            // raw strings stay set and all parsed lists keep their empty defaults.
            try {

                List<Pattern> listWhiteRegex = IPFilterTools.parseRegexList(ipFilterData.getRegexWhiteList());
                List<Pattern> listBlackRegex = IPFilterTools.parseRegexList(ipFilterData.getRegexBlackList());

                List<String> listWhiteRange = IPFilterTools.parseRangeList(ipFilterData.getRangeWhiteList());
                List<String> listBlackRange = IPFilterTools.parseRangeList(ipFilterData.getRangeBlackList());

                ipFilterData.setRegexParsedWhiteList(listWhiteRegex);
                ipFilterData.setRegexParsedBlackList(listBlackRegex);

                ipFilterData.setRangeParsedWhiteList(listWhiteRange);
                ipFilterData.setRangeParsedBlackList(listBlackRange);

            } catch (IPFilterParserException e) {
                log.error("While parsing IP filter data", e);
            }

        // The load time is recorded even when parsing failed, so a bad configuration is not
        // retried until the refresh period passes or the cache is reset.
        lastLoadTimestamp = System.currentTimeMillis();
        return ipFilterData;
    }

    private class IPFilterCacheSupplier implements Supplier<IPFilterData> {
        @Override
        public IPFilterData get() {
            // This supplier is used by the cache to load the value
            // when it is missing or has been reset.
            log.debug("Supplying IPFilterData from database");
            return getIPFilterDataFromDatabase();
        }
    }

}
