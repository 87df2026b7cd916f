/*
 * Combines added predicates with logical AND, in insertion order, and stops at the first false. An
 * empty chain returns true for any object.
 */
package filter.chain;

import java.util.ArrayList;

public class PredicateChain implements Predicate {
    private ArrayList predicates = new ArrayList();
    @Override
    public boolean test(Object o) {
        for (Predicate predicate : (ArrayList<Predicate>) predicates) {
            if (predicate.test(o) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Duplicates are kept and run once each; a null entry throws NullPointerException when test
     * reaches it.
     */
    public void add(Predicate predicate) {
        predicates.add(predicate);
    }
}
