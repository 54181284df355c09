/*
 * A value holding two flags, success and low memory. Both are set only through the constructor,
 * since no setters exist.
 */
package ai.belmetor.library.util;

public final class TerminationState {
        private boolean success;
        private boolean lowMemory;

        public TerminationState(boolean success, boolean lowMemory) {
            this.success = success;
            this.lowMemory = lowMemory;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isLowMemory() {
            return lowMemory;
        }
    }
