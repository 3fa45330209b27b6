package com.elrorio.copilot;

/**
 * Differs from Copilot only in the native library name it reports.
 */
public class ALKGraphicsTestActivity extends Copilot {

    // Test a different load library than the standard copilot library
    public String getLibName() {
        return "libalkgraphics.so";
    }

}
