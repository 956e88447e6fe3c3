/*
 * A search suggestion.
 */
package com.dortevo.smartyoutubetv2.common.app.models.search.vineyard;

public class Tag {
    public final String tag;

    public Tag(String tag) {
        this.tag = tag;
    }
}
