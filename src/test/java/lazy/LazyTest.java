package lazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LazyTest {
    @Test
    public void createLazyComputesOnceAndRetriesAfterAThrow() {
        AtomicInteger calls = new AtomicInteger();
        LazyValue<Object> value = LazyKt.createLazy(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first try");
            }
            return null;
        });
        assertEquals("Lazy value not initialized yet.", value.toString());
        try {
            value.getValue();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("Lazy value not initialized yet.", value.toString());

        assertNull(value.getValue());
        assertNull(value.getValue());
        assertEquals(2, calls.get());
        assertEquals("null", value.toString());

        try {
            LazyKt.createLazy(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void pairsAreEqualByTheirComponents() {
        Pair<Object, Object> pair = TuplesKt.pair(null, 5);
        assertEquals(new Pair<Object, Object>(null, 5), pair);
        assertEquals(5, pair.hashCode());
        assertEquals(1 * 31 + 2, TuplesKt.pair(1, 2).hashCode());
        assertNotEquals(TuplesKt.pair(1, 2), TuplesKt.pair(2, 1));
        assertNotEquals(TuplesKt.pair(1, null), TuplesKt.pair(1, 2));
        assertEquals("(null, 5)", pair.toString());
        assertSame(UnitObject.instance, UnitObject.instance);
    }
}
