package dev.raltadex.auction;

/**
 * The outcome of an auction action; message is the messages.yml key to show.
 */
public record ActionResult(boolean success, String message) {
    public static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    public static ActionResult fail(String message) {
        return new ActionResult(false, message);
    }
}
