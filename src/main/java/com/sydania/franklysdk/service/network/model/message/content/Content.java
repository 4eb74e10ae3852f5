/*
 * One part of a message: a tag naming the part, a MIME type, and either a URL or a literal value,
 * with an optional name. The JSON keys url and type land in urlString and mimeType, and
 * ContentUtil fills in the common combinations.
 */
package com.sydania.franklysdk.service.network.model.message.content;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Content {

    /*
     * network
     */
    @Mapping(name = "tag")
    @Expose
    @SerializedName("tag")
    private String tag;

    @Mapping(name = "url", zero = Mapping.Zero.Discard)
    @Expose
    @SerializedName("url")
    private String urlString;

    @Mapping(name = "type")
    @Expose
    @SerializedName("type")
    private String mimeType;

    @Mapping(name = "value", zero = Mapping.Zero.Discard)
    @Expose
    @SerializedName("value")
    private String value;

    @Mapping(name = "name", zero = Mapping.Zero.Discard)
    @Expose
    @SerializedName("name")
    private String name;

    public Content() {
        this(null, null, null, null, null);
    }

    /**
     * Takes its Strings in the order tag, mimeType, urlString, value, name, which is not the field
     * order. All five are Strings, so a swapped argument still compiles.
     */
    public Content(String tag, String mimeType, String urlString, String value, String name) {
        this.tag = tag;
        this.urlString = urlString;
        this.mimeType = mimeType;
        this.value = value;
        this.name = name;
    }

    /**
     * Leaves name null, as the image and text parts built by ContentUtil do.
     */
    public Content(String tag, String mimeType, String urlString, String value) {
        this(tag, mimeType, urlString, value, null);
    }

    /*
     * public
     */
    public String getMimeType() { return mimeType; }

    public String getTag() { return tag; }

    public String getUrlString() { return urlString; }

    public String getValue() { return value; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public void setTag(String tag) { this.tag = tag; }

    public void setUrlString(String urlString) { this.urlString = urlString; }

    public void setValue(String value) { this.value = value; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public String toString() {
        // Reflects over every field, nulls included, so a text part prints along the lines of
        // Content[tag=body,...,value=hi].
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
