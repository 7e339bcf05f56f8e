/*
 * Probe for BuildVariantDetector, which checks its name and both field names; only mUsedMember has
 * accessors.
 */
package com.jalvibex.library.obfuscation;

class TestClass {
    private int mUnusedMember;
    private int mUsedMember;

    public int getUsedMember() {
        return mUsedMember;
    }

    public void setUsedMember(int usedMember) {
        this.mUsedMember = usedMember;
    }
}
