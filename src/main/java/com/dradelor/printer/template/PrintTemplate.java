package com.dradelor.printer.template;

import com.dradelor.printer.net.TemplateClient;

/**
 * Chooses which template to lay out from.
 *
 * <p>- Template provided by caller → use it as-is.
 *
 * <p>- No template provided → use the store template, supplied by a {@link StoreTemplate}.
 *
 * <p>Pure + injectable so it can be tested off-device.
 */
public final class PrintTemplate {
    private PrintTemplate() {}

    /**
     * Returns true when the caller supplied an explicit (non-blank) template.
     */
    public static boolean wasSent(String callerTemplate) {
        return callerTemplate != null && !callerTemplate.trim().isEmpty();
    }

    /**
     * Choose the caller's template when present, otherwise defer to {@code store}.
     *
     * @param callerTemplate caller's template string; blank/null = not sent
     * @param store the store-template source
     * @return {@link TemplateClient.Status#OK} with the caller's template, or the store's result
     */
    public static TemplateClient.Result choose(String callerTemplate, StoreTemplate store) {
        if (wasSent(callerTemplate)) {
            return new TemplateClient.Result(TemplateClient.Status.OK, callerTemplate, null, null);
        }
        return store.load();
    }

    /** Abstraction over the store-template source so tests can stub it. */
    public interface StoreTemplate {
        TemplateClient.Result load();
    }
}
