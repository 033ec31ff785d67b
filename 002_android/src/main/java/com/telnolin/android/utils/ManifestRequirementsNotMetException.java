/*
 * Unchecked exception naming a manifest requirement the app lacks, such as a missing permission.
 */
package com.telnolin.android.utils;

public final class ManifestRequirementsNotMetException extends RuntimeException {
    
    private static final long serialVersionUID = -3707433855995763111L;
    
    public ManifestRequirementsNotMetException(final String requirement) {
        super("IKARUS SDK manifest does not meet requirement: "
                + requirement);
    }
    
}
