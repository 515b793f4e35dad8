/*
 * Passed through CommandClient.send to the handler's onCommand as its source argument, and also
 * logged on timeout.
 */
package command;

/**
 * The channel a persistent command came in on.
 */
public enum CommandSource {
    UDP,
    TCP
}
