/*
 * Runs registered sanitizers in the order they were added, each on the previous one's output. Any
 * throwable is reported, logged and turned into a null result.
 */
package ai.belmetor.library.sanitize;

import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.extenstions.GenericExtKt;

import java.util.ArrayList;
import java.util.List;

public final class SanitizerChain implements Sanitizer {
    private final List<Sanitizer> sanitizers = new ArrayList<>();


    /**
     * Null sanitizers are ignored, so the loop never calls a null element.
     */
    public final void addSanitizer(Sanitizer sanitizer) {
        if (sanitizer != null) {
            sanitizers.add(sanitizer);
        }
    }


    /**
     * Sequentially applies a list of sanitizers to the given content.
     *
     * @param content The content to sanitize.
     * @return The sanitized content after applying all sanitizers.
     * @noinspection DataFlowIssue
     */
    @Override
    public Object sanitize(Object content) {
        try {
            Object sanitizedContent = content;

            for (Sanitizer sanitizer : sanitizers) {
                // Once any step returns null, the remaining sanitizers are skipped and null is
                // returned.
                sanitizedContent = sanitizedContent != null ? sanitizer.sanitize(sanitizedContent) : null;
            }

            return sanitizedContent;
        } catch (Throwable throwable) {
            // Builds one message that is used both for error reporting and for the log.
            String errorMessage = GenericExtKt.constructErrorMessage(null, throwable);
            InstabugCore.reportError(
                    throwable,
                    errorMessage
            );
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, throwable);
            return null;
        }
    }
}
