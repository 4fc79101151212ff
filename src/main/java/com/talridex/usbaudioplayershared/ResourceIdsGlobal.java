package com.talridex.usbaudioplayershared;

/**
 * Ids of the views in the network share selection screen and its share dialog; each is the id in R.
 */
public final class ResourceIdsGlobal {
    public static final int resourceIdLowerA3 = R.id.resourceIdLowerA3;
    public static final int resourceIdLowerB3 = R.id.resourceIdLowerB3;
    public static final int resourceIdLowerG3 = R.id.resourceIdLowerG3;
    public static final int resourceIdLowerH = R.id.resourceIdLowerH;
    public static final int resourceIdLowerM4 = R.id.resourceIdLowerM4;
    public static final int resourceIdLowerM5 = R.id.resourceIdLowerM5;
    public static final int resourceIdLowerN4 = R.id.resourceIdLowerN4;
    public static final int resourceIdLowerQ3 = R.id.resourceIdLowerQ3;
    public static final int resourceIdLowerT0 = R.id.resourceIdLowerT0;
    public static final int resourceIdLowerV1 = R.id.resourceIdLowerV1;
    public static final int resourceIdV0 = R.id.resourceIdV0;
    public static final int resourceIdX2 = R.id.resourceIdX2;
}
