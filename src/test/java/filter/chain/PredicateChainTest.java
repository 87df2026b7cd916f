/*
 * Test of PredicateChain: an empty chain passes, and a value passes only when every added
 * predicate passes.
 */
package filter.chain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PredicateChainTest {
    @Test
    public void passesOnlyWhenEveryPredicatePasses() {
        PredicateChain chain = new PredicateChain();
        assertTrue(chain.test("x"));
        chain.add(o -> o instanceof String);
        chain.add(o -> ((String) o).length() > 2);
        assertTrue(chain.test("abc"));
        assertFalse(chain.test("ab"));
        // 42 fails the instanceof check first. If the length predicate also ran, its cast would
        // throw, so the chain must stop at the first failure.
        assertFalse(chain.test(42));
    }
}
