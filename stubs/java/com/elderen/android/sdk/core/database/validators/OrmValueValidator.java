// Stand-in for the maker's SDK: a check of one value, with its result.
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.ElderenPlatform;

public interface OrmValueValidator<T> {

    ValidationResult validate(T value) throws Exception;

    class ValidationResult {
        private final boolean success;
        private final Integer reasonResId;

        private ValidationResult(boolean success, Integer reasonResId) {
            this.success = success;
            this.reasonResId = reasonResId;
        }

        public static ValidationResult newInstance(boolean success, Integer reasonResId) {
            return new ValidationResult(success, reasonResId);
        }

        public boolean isSuccess() {
            return success;
        }

        /** The text of the reason's string resource, or null when none was given. */
        public String getReason() {
            return reasonResId == null ? null : ElderenPlatform.instance().getContext().getString(reasonResId);
        }
    }
}
