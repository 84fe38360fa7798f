/*
 * ReflectionUtils finds members by name and argument count, non-public ones included, and
 * answers null instead of throwing for anything it cannot find or call.
 */
package org.dravenia.ChineseInputFix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ReflectionUtilsTest {

    /**
     * The suppression is needed because Sample's private members are reached only by reflection.
     */
    @SuppressWarnings("unused")
    private static class Sample {
        private final String secret = "hidden";

        private int twice(int x) { return 2 * x; }

        public String name() { return "none"; }

        public String name(String a, String b) { return a + b; }

        private static String kind() { return "sample"; }
    }

    private final Sample sample = new Sample();

    @Test
    void findsMembersByNameAndArgumentCountIncludingPrivateOnes() {
        // twice is private; the int 21 goes in boxed and 42 comes back boxed.
        assertEquals(42, ReflectionUtils.invoke(sample, "twice", 21));
        assertEquals("none", ReflectionUtils.invoke(sample, "name"));
        // name has two overloads, and the count of two arguments picks the one that joins its
        // arguments.
        assertEquals("xy", ReflectionUtils.invoke(sample, "name", "x", "y"));
        assertEquals("hidden", ReflectionUtils.get(sample, "secret"));
        // kind is private and static, and is looked up by the nested class's binary name.
        assertEquals("sample", ReflectionUtils.invokeStatic(Sample.class.getName(), "kind"));
    }

    @Test
    void answersNullForAnythingMissingOrUncallable() {
        assertNull(ReflectionUtils.invoke(sample, "missing"));
        // One argument fits neither overload of name, which take zero and two.
        assertNull(ReflectionUtils.invoke(sample, "name", "only one"));
        // A String for twice's int parameter makes the call fail, which also gives null.
        assertNull(ReflectionUtils.invoke(sample, "twice", "not a number"));
        assertNull(ReflectionUtils.invoke(null, "name"));
        assertNull(ReflectionUtils.get(sample, "missing"));
        assertNull(ReflectionUtils.invokeStatic("no.such.Type", "kind"));
        assertNull(ReflectionUtils.invokeStatic(Sample.class.getName(), "missing"));
    }
}
