/*
 * Holds either a captured body or the reason it is missing, and can only be built through the two
 * factories.
 */
package com.jalvibex.library.network.data;

public class BodyInfo {
    public final String Body;
    public final NoBodyReason noBodyReason;

    public static BodyInfo fromBody(String body)
    {
        // Pairs the body with None, even if the given body is null.
        return new BodyInfo(body, NoBodyReason.None);
    }

    public static BodyInfo fromNoBodyReason(NoBodyReason noBodyReason)
    {
        return new BodyInfo(null, noBodyReason);
    }

    private BodyInfo(String body, NoBodyReason noBodyReason) {
        this.Body = body;
        this.noBodyReason = noBodyReason;
    }
}
