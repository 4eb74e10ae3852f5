/*
 * Process-wide cache of resource packs fetched from the network. All packs are read at once and
 * kept for 30 minutes of uptime. Callers then filter the cached list by type.
 */
package com.sydania.franklysdk.resources;

import android.content.Context;
import android.os.SystemClock;

import com.sydania.franklysdk.service.network.NetworkFacadeFactory;
import com.sydania.franklysdk.service.network.NetworkModelConverter;
import com.sydania.franklysdk.service.network.ResourceNetworkFacade;
import com.sydania.franklysdk.service.network.model.ResourcePackNetworkObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ResourceManager {

    private static final long CACHE_LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(30); // 30 minutes
    private static final String RESOURCE_STATUS_ENABLED = "enabled";

    private static ResourceManager instance;

    private List<ResourcePack> cachedResourcePack;
    /**
     * Starting one lifetime in the past makes the first call fetch. For example, at uptime 5000
     * ms, 5000 - (-1800000) = 1805000, which is more than 1800000.
     */
    private long cachedOn = -CACHE_LIFETIME_MILLIS;
    private final ResourceNetworkFacade resourceNetworkFacade;

    private ResourceManager(final Context context) {
        this.resourceNetworkFacade = NetworkFacadeFactory.createResourceNetworkFacade(context);
    }

    /**
     * The manager is created only once, so it keeps the network facade built from the first
     * caller's context.
     */
    public static synchronized ResourceManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ResourceManager(context);
        }

        return instance;
    }

    public List<ResourcePack> loadResourcePacks(final String type) throws IOException {
        final List<ResourcePack> resourcePacks = new ArrayList<>();
        final List<ResourcePack> resourcePacksFromNetwork = loadResourcePacks();
        for (final ResourcePack resourcePack : resourcePacksFromNetwork) {
            // `StringUtils.equals` is null-safe: a null type matches only packs whose type is also
            // null.
            if (StringUtils.equals(type, resourcePack.getType())) {
                resourcePacks.add(resourcePack);
            }
        }

        return resourcePacks;
    }

    private synchronized List<ResourcePack> loadResourcePacks() throws IOException {
        // `uptimeMillis` is monotonic, so changing the wall clock cannot stretch or shorten the
        // cache lifetime.
        final long now = SystemClock.uptimeMillis();

        // Resource Packs not cached or cached too long ago, get them from the network
        if (now - cachedOn > CACHE_LIFETIME_MILLIS) {
            // If the read throws, neither the cache nor the timestamp changes, so the next call
            // retries the fetch.
            final List<ResourcePackNetworkObject> networkResourcePacks = this.resourceNetworkFacade.read();
            this.cachedResourcePack = NetworkModelConverter.convert(networkResourcePacks);
            this.cachedOn = now;
        }

        // The cached list itself is returned to every caller and after each refresh, not a copy.
        return this.cachedResourcePack;
    }

    private static boolean isEnabled(final String status) {
        // A blank status counts as enabled, and so does exactly "enabled"; any other value, such
        // as "Enabled", counts as disabled.
        return StringUtils.isBlank(status) || StringUtils.equals(RESOURCE_STATUS_ENABLED, status);
    }

    public static boolean isEnabled(final ResourcePackNetworkObject networkResourcePack) {
        return isEnabled(networkResourcePack.getStatus());
    }

}
