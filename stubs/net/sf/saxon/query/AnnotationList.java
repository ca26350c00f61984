/* Stand-in for the host engine's AnnotationList: the annotations of a function. */
package net.sf.saxon.query;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AnnotationList implements Iterable<Annotation> {

    public static final AnnotationList EMPTY = new AnnotationList(Collections.emptyList());

    private final List<Annotation> list;

    public AnnotationList(List<Annotation> list) {
        this.list = list;
    }

    public Iterator<Annotation> iterator() {
        return list.iterator();
    }
}
