/*
 * Reports whether the build was shrunk or renamed by probing, through reflection, for a class
 * nothing references and for TestClass's declared name and fields. The answer is worked out once,
 * inside a lock on the class, and kept in cachedResult for later calls.
 */
package com.jalvibex.library.obfuscation;

public class BuildVariantDetector {
    private final static String logTag = BuildVariantDetector.class.getSimpleName();

    private static Boolean cachedResult;

    // True when unused code was stripped or TestClass was renamed, i.e. the build was obfuscated.
    public static boolean isHardened() {
        if (cachedResult == null) {
            synchronized (BuildVariantDetector.class) {
                if (cachedResult == null) {
                    // Access member to prevent optimize
                    TestClass tc = new TestClass();
                    tc.setUsedMember(tc.getUsedMember() + 1);

                    // False only when UnusedClass loads and TestClass kept both its name and its
                    // two fields.
                    cachedResult = !unusedClassPresent() || memberCheckFailed();
                }
            }
        }

        return cachedResult;
    }

    private static boolean unusedClassPresent() {
        String packName = "com.jalvibex.library.obfuscation";
        String cutedName = "Unused";

        String unusedClassName = packName + '.' + cutedName + "Class";

        try {
            Class.forName(unusedClassName);
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    private static boolean memberCheckFailed() {
        // A renamed class fails here, before any field lookup.
        if (!TestClass.class.getName().equals("com.jalvibex.library.obfuscation.TestClass")) {
            return true;
        }

        try {
            // Either field missing, stripped or renamed, reports failure.
            TestClass.class.getDeclaredField("mUnused" + "Member");
            TestClass.class.getDeclaredField("mUsed" + "Member");
        } catch (NoSuchFieldException e) {
            return true;
        }

        return false;
    }

    private BuildVariantDetector() {
    }
}
