package com.sg2.upload.cli.services;

import java.util.Optional;

/**
 * Sign-in through IAM's device login.
 */
public interface IamAuthenticationService {
    void loginWithIam(boolean forced, boolean headless, Optional<Long> clientId);
}
