/*
 * Tests an arbitrary object and answers true or false.
 */
package filter.chain;

public interface Predicate {
    boolean test(Object o);
}
