package app.eldanex.gui;

/**
 * Plain holder of 44 flags, optionA to optionAR. All start false and are read and written directly
 * as public fields.
 */
public class DisplayOptions {
    public boolean optionA;
    public boolean optionB;
    public boolean optionC;
    public boolean optionD;
    public boolean optionE;
    public boolean optionF;
    public boolean optionG;
    public boolean optionH;
    public boolean optionI;
    public boolean optionJ;
    public boolean optionK;
    public boolean optionL;
    public boolean optionM;
    public boolean optionN;
    public boolean optionO;
    public boolean optionP;
    public boolean optionQ;
    public boolean optionR;
    public boolean optionS;
    public boolean optionT;
    public boolean optionU;
    public boolean optionV;
    public boolean optionW;
    public boolean optionX;
    public boolean optionY;
    public boolean optionZ;

    /**
     * The second run of flags continues the letter sequence after optionZ.
     */
    public boolean optionAA;
    public boolean optionAB;
    public boolean optionAC;
    public boolean optionAD;
    public boolean optionAE;
    public boolean optionAF;
    public boolean optionAG;
    public boolean optionAH;
    public boolean optionAI;
    public boolean optionAJ;
    public boolean optionAK;
    public boolean optionAL;
    public boolean optionAM;
    public boolean optionAN;
    public boolean optionAO;
    public boolean optionAP;
    public boolean optionAQ;
    public boolean optionAR;
}
