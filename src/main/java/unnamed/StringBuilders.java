/*
 * Creates a StringBuilder that already holds a given start, for callers to append to.
 */
package unnamed;

/**
 * StringBuilder factory used to build colour codes such as "#" + stored colour.
 */
public class StringBuilders {

    public static StringBuilder startingWith(String start) {
        return new StringBuilder(start);
    }
}
