/*
 * Signals a non-200 reply to the workflow trigger; triggerPostUploadWorkflows wraps it.
 */
package com.sg2.upload.cli.services;

class CannotTriggerPostUploadWorkflowsException extends Exception {
    public CannotTriggerPostUploadWorkflowsException(String message) {
        super(message);
    }
}
