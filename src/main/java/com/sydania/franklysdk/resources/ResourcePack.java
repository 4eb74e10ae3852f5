/*
 * Model for a resource pack and its items, each with metadata and a status string. Items are added
 * through `addItem` and exposed as a read-only view. Enabled state is computed lazily and cached.
 * An item with no status of its own inherits the enabled state of the pack that owns it.
 */
package com.sydania.franklysdk.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ResourcePack {

    public static final String STATUS_ENABLED = "enabled";
    public static final String TYPE_STICKER_PACK = "pack/sticker";

    private final Date createdOn;
    private final Long id;
    private final String imageUrlString;
    private final String status;
    private final String name;
    private final String type;
    private final Date updatedOn;
    private final Long version;

    private final List<Item> resources;
    /**
     * Created on first call to `getResources` and reused afterwards; it is a live view, so items
     * added later still show through it.
     */
    private transient List<Item> unmodifiableResources;
    /**
     * Null until `isEnabled` first runs; because `status` is final, the cached answer never goes
     * stale.
     */
    private transient Boolean enabled;

    public ResourcePack(final Date createdOn, final Long id, final String imageUrlString, final String status,
            final String name, final String type, final Date updatedOn, final Long version) {
        this.createdOn = createdOn;
        this.id = id;
        this.imageUrlString = imageUrlString;
        this.status = status;
        this.name = name;
        this.type = type;
        this.updatedOn = updatedOn;
        this.version = version;
        this.resources = new ArrayList<>();
    }

    public Date getCreatedOn() {
        return this.createdOn;
    }

    public Long getId() {
        return this.id;
    }

    public String getImageUrlString() {
        return this.imageUrlString;
    }

    public String getStatus() {
        return this.status;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public Date getUpdatedOn() {
        return this.updatedOn;
    }

    public Long getVersion() {
        return this.version;
    }

    /**
     * Synchronized so that concurrent first calls create the view only once.
     */
    public synchronized List<Item> getResources() {
        if (this.unmodifiableResources == null) {
            this.unmodifiableResources = Collections.unmodifiableList(this.resources);
        }

        return this.unmodifiableResources;
    }

    public boolean addItem(final Item item) {
        return this.resources.add(item);
    }

    public boolean isEnabled() {
        if (this.enabled == null) {
            // A blank status counts as enabled, the same rule `ResourceManager` applies to network
            // objects.
            this.enabled = StringUtils.isBlank(this.status) || StringUtils.equals(this.status, STATUS_ENABLED);
        }

        return this.enabled;
    }

    /**
     * Non-static inner class, so every item must be created through an existing pack, as `pack.new
     * Item(...)`, and its `isEnabled` can consult that pack.
     */
    public class Item {
        private final Date createdOn;
        private final Long id;
        private final String name;
        private final Long resourcePackId;
        private final String status;
        private final String type;
        private final Date updatedOn;
        private final String urlString;
        private final Long version;

        private transient Boolean enabled;

        public Item(final Date createdOn, final Long id, final String name, final Long resourcePackId,
                final String status, final String type, final Date updatedOn, final String urlString,
                final Long version) {
            this.createdOn = createdOn;
            this.id = id;
            this.name = name;
            this.resourcePackId = resourcePackId;
            this.status = status;
            this.type = type;
            this.updatedOn = updatedOn;
            this.urlString = urlString;
            this.version = version;
        }

        public Date getCreatedOn() {
            return this.createdOn;
        }

        public Long getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public Long getResourcePackId() {
            return this.resourcePackId;
        }

        public String getStatus() {
            return this.status;
        }

        public String getType() {
            return this.type;
        }

        public Date getUpdatedOn() {
            return this.updatedOn;
        }

        public String getUrlString() {
            return this.urlString;
        }

        public Long getVersion() {
            return this.version;
        }

        public boolean isEnabled() {
            if (this.enabled == null) {
                // Only a blank status defers to the owning pack. For example, an item with status
                // "" inside a pack with status "disabled" is disabled, while an item with status
                // "enabled" in the same pack is enabled.
                if (StringUtils.isBlank(this.status)) {
                    this.enabled = ResourcePack.this.isEnabled();
                } else {
                    this.enabled = StringUtils.equals(this.status, STATUS_ENABLED);
                }
            }

            return this.enabled;
        }

    }

}
