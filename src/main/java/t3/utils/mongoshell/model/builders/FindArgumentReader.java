package t3.utils.mongoshell.model.builders;

import java.util.Set;

import t3.utils.mongoshell.parser.grammar.ArgumentContext;

/**
 * Reads find(...) calls, with the cursor methods chained after them, into query descriptions.
 */
public class FindArgumentReader {

    private static final Set<String> FIND_METHODS = Set.of("find", "findOne");

    public static boolean isFindArgument(ArgumentContext argument) {
        return argument != null && FIND_METHODS.contains(argument.getMethod());
    }

    public DescriptionFactory read(ArgumentContext argument) {
        return new DescriptionFactory(argument);
    }
}
