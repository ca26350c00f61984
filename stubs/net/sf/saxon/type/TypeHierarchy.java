/* Stand-in for the host engine's TypeHierarchy, with only the members this project calls. */
package net.sf.saxon.type;

public class TypeHierarchy {

    public static final int SAME_TYPE = 0;
    public static final int SUBSUMES = 1;
    public static final int SUBSUMED_BY = 2;
    public static final int DISJOINT = 4;

    /** How s1 relates to s2, following the chains of base types. */
    public int schemaTypeRelationship(SchemaType s1, SchemaType s2) {
        if (s1 == s2) {
            return SAME_TYPE;
        }
        for (SchemaType t = s2; t != null; t = t.getBaseType()) {
            if (t == s1) {
                return SUBSUMES;
            }
        }
        for (SchemaType t = s1; t != null; t = t.getBaseType()) {
            if (t == s2) {
                return SUBSUMED_BY;
            }
        }
        return DISJOINT;
    }
}
