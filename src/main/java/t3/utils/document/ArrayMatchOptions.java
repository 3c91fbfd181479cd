/*
 * Holds an array match mode and an include-subs flag behind ArrayMatchConfig. The setters return
 * the same instance, so calls chain, as in create().setMode(m).setIncludeSubs(false).
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

public class ArrayMatchOptions implements ArrayMatchConfig
{
    private ArrayMatchMode mode;
    private boolean includeSubs;

    /**
     * The defaults are EXACT mode with subs included, so a bare create() already gives a complete
     * configuration.
     */
    public ArrayMatchOptions()
    {
        mode = ArrayMatchMode.EXACT;
        includeSubs = true;
    }

    @Override
    public ArrayMatchMode getMode()
    {
        return mode;
    }

    @Override
    public boolean isIncludeSubs()
    {
        return includeSubs;
    }

    public ArrayMatchOptions setMode(ArrayMatchMode mode)
    {
        this.mode = mode;
        return this;
    }

    public ArrayMatchOptions setIncludeSubs(boolean includeSubs)
    {
        this.includeSubs = includeSubs;
        return this;
    }

    public static ArrayMatchOptions create()
    {
        return new ArrayMatchOptions();
    }

    @Override
    public String toString()
    {
        return String.format("(Array:%s) (Subs:%s)", getMode(), isIncludeSubs());
    }

    /**
     * Builds one options object for each pair of mode and flag, with modes in declaration order
     * and true before false for each mode. With n modes the list holds 2n entries: the first two
     * are (first mode, true) and (first mode, false). Each entry is a fresh instance, so changing
     * one leaves the others as they were.
     */
    static List allCombinations()
    {
        List combinations = new ArrayList();
        ArrayMatchMode[] avalues = ArrayMatchMode.values();
        int i = 0;
        for (int arrayMatchMode_length = avalues.length; i < arrayMatchMode_length; i++)
        {
            ArrayMatchMode amode = avalues[i];
            boolean bvalues[] = {
                true, false
            };
            int j = 0;
            for (int j_length = bvalues.length; j < j_length; j++)
            {
                boolean mode = bvalues[j];
                combinations.add(create().setMode(amode).setIncludeSubs(mode));
            }

        }

        return combinations;
    }
}
