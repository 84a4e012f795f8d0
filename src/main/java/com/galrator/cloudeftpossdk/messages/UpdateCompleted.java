package com.galrator.cloudeftpossdk.messages;

/**
 * Tells the app that the update screen has closed.
 */
public class UpdateCompleted {
}
