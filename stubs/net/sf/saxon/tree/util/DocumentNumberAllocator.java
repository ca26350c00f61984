/* Stand-in for the host engine's DocumentNumberAllocator, with only the members this project calls. */
package net.sf.saxon.tree.util;

import java.util.concurrent.atomic.AtomicLong;

public class DocumentNumberAllocator {

    private final AtomicLong next = new AtomicLong();

    public long allocateDocumentNumber() {
        return next.getAndIncrement();
    }
}
