/*
 * Base listener that matches signal tags against a fixed tag list, case-insensitively and by
 * substring; subclasses supply onSignal.
 */
package org.zj2.lite.service.broadcast;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.common.util.NoneConstants;

public abstract class StandardServerSignalListener implements ServerSignalListener {

    private final String[] tags;

    /**
     * Null or no tags become an empty array, and supports then returns false.
     */
    public StandardServerSignalListener(String... tags) {
        this.tags = (tags == null || tags.length == 0) ? NoneConstants.EMPTY_STRINGS: tags;
    }

    @Override
    public boolean supports(String tag) {
        // True when the tag contains any configured tag, ignoring case; for example "ORDER_PAID"
        // matches "order". A null or empty tag gives false.
        return StringUtils.containsAnyIgnoreCase(tag, tags);
    }
}
