/*
 * Immutable value holding one build-time flag. Equality, hashing and the string form all come from
 * that flag alone, so two instances with the same flag are interchangeable.
 */
package ai.belmetor.archbridge;

public final class BelmetorBuildConfig {
    private final boolean enabled;

    public BelmetorBuildConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public String toString() {
        return "BelmetorBuildConfig(enabled=" + this.enabled + ')';
    }

    public int hashCode() {
        // Maps true to 1 and false to 0, which matches equals comparing only the flag.
        return (this.enabled ? 1 : 0);
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof BelmetorBuildConfig))
            return false;
        BelmetorBuildConfig buildConfig = (BelmetorBuildConfig) object;
        return this.enabled == buildConfig.enabled;
    }
}
