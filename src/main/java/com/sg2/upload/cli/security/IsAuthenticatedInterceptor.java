/*
 * Guards every call to an annotated command. The stored client data is checked first, so IAM is
 * consulted only when no grid card token is stored. On refusal, an error line goes to the console
 * and the Integer 1 is returned in place of the command's own result.
 */
package com.sg2.upload.cli.security;

import com.sg2.ddm.iam.sdk.IAMClient;
import com.sg2.ddm.iam.sdk.IAMOptions;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.aop.MethodInterceptor;
import io.micronaut.aop.MethodInvocationContext;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets an {@link IsAuthenticated} command run only when a grid card session is stored or an IAM
 * session is live; otherwise the command is refused with exit code 1.
 */
@Singleton
public class IsAuthenticatedInterceptor implements MethodInterceptor<Object, Object> {
    private static final Logger logger = LoggerFactory.getLogger(IsAuthenticatedInterceptor.class);

    private final ClientLocalDataServices clientLocalDataServices;
    private final IAMOptions iamOptions;
    private final Console console;

    public IsAuthenticatedInterceptor(ClientLocalDataServices clientLocalDataServices, IAMOptions iamOptions, Console console) {
        this.clientLocalDataServices = clientLocalDataServices;
        this.iamOptions = iamOptions;
        this.console = console;
    }

    @Override
    public Object intercept(MethodInvocationContext<Object, Object> context) {
        // The short-circuit order means a stored grid card token skips creating an IAM client at
        // all.
        if (clientLocalDataServices.get().token_sga != null || isIamLoggedIn()) {
            return context.proceed();
        }
        console.error("You are not logged in. Please log in first with 'login' or 'login-iam'.");
        return 1;
    }

    private boolean isIamLoggedIn() {
        // The IAM client is closed after each check. Any exception, whether from creating,
        // querying or closing it, counts as not logged in and is only logged as a warning.
        try (IAMClient iam = iamOptions.getIAMClient()) {
            return iam.isLoggedIn();
        } catch (Exception e) {
            logger.warn("Could not check the IAM session", e);
            return false;
        }
    }
}
