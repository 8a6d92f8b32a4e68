package com.sg2.upload.cli.gen2.featuretoggle;

/**
 * The client's feature toggles.
 */
public interface FeatureToggleService {
    /**
     * True when the client works with the platform services.
     */
    boolean isGen2Activated();

    boolean isSerialNumberFeatureToggleActivated();
}
