/* Stand-in for the host engine's CollectionFn, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.lib.ResourceCollection;

public final class CollectionFn {

    public static final String EMPTY_COLLECTION_URI = "http://ns.welromex.com/empty-collection";

    public static final ResourceCollection EMPTY_COLLECTION = new ResourceCollection() {
    };

    private CollectionFn() {
    }
}
