/*
 * Holds fifteen independent boolean flags, all false on construction, that callers switch on by
 * chaining enable methods on one instance; for example, new
 * ComponentOptions().enableOption01().enableOption03() leaves option01 and option03 true and the
 * other thirteen false.
 */
package app.eldanex.gui;

/**
 * A set of boolean flags, each enabled through a chainable method.
 */
public class ComponentOptions
{
    /**
     * The flags are public fields, so callers can also read them directly or set one back to
     * false, which no method here does.
     */
    public boolean option01;
    public boolean option02;
    public boolean option03;
    public boolean option04;
    public boolean option05;
    public boolean option06;
    public boolean option07;
    public boolean option08;
    public boolean option09;
    public boolean option10;
    public boolean option11;
    public boolean option12;
    public boolean option13;
    public boolean option14;
    public boolean option15;

    /**
     * Each enable method sets only its own flag to true and returns this same instance, so a chain
     * changes one object, and enabling a flag twice has no further effect.
     */
    public ComponentOptions enableOption01()
    {
        option01 = true;
        return this;
    }
    public ComponentOptions enableOption02()
    {
        option02 = true;
        return this;
    }
    public ComponentOptions enableOption03()
    {
        option03 = true;
        return this;
    }
    public ComponentOptions enableOption04()
    {
        option04 = true;
        return this;
    }
    public ComponentOptions enableOption05()
    {
        option05 = true;
        return this;
    }
    public ComponentOptions enableOption06()
    {
        option06 = true;
        return this;
    }
    public ComponentOptions enableOption07()
    {
        option07 = true;
        return this;
    }
    public ComponentOptions enableOption08()
    {
        option08 = true;
        return this;
    }
    public ComponentOptions enableOption09()
    {
        option09 = true;
        return this;
    }
    public ComponentOptions enableOption10()
    {
        option10 = true;
        return this;
    }
    public ComponentOptions enableOption11()
    {
        option11 = true;
        return this;
    }
    public ComponentOptions enableOption12()
    {
        option12 = true;
        return this;
    }
    public ComponentOptions enableOption13()
    {
        option13 = true;
        return this;
    }
    public ComponentOptions enableOption14()
    {
        option14 = true;
        return this;
    }
    /**
     * The last flag works the same way; the methods never turn a flag off and never touch any flag
     * but their own.
     */
    public ComponentOptions enableOption15()
    {
        option15 = true;
        return this;
    }
}
