package ai.belmetor.library.encryption;

import ai.belmetor.library.core.InstabugCore;

public final class EncryptionMigrator {
    public static final EncryptionMigrator INSTANCE = new EncryptionMigrator();

    private EncryptionMigrator() {
    }

    // Report files written with encryptor version 1 are migrated once
    public static final void migrateIfNeeded() {
        // migrate saves version 2 when it finishes, so later calls skip this branch and files are
        // not re-encrypted.
        if (InstabugCore.getEncryptorVersion() == 1) {
            ReportFileEncryptor.INSTANCE.migrate();
        }
    }
}
