/*
 * Re-encrypts report files in the directory DiskUtils gives for the application context. migrate
 * decrypts every matching file with Encryptor, encrypts it again with FileUtils.encryptFile, then
 * saves encryptor version 2. Both passes walk the same top-level listing, handle matching files
 * directly, and go into matching directories one listing deep.
 */
package ai.belmetor.library.encryption;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.internal.storage.DiskUtils;
import ai.belmetor.library.internal.storage.Encryptor;
import ai.belmetor.library.util.FileUtils;

import java.io.File;
import java.util.Iterator;

public final class ReportFileEncryptor {
    public static final ReportFileEncryptor INSTANCE = new ReportFileEncryptor();

    private ReportFileEncryptor() {
    }

    /**
     * Returns without work when there is no application context or no directory, and the encrypt
     * pass makes the same checks.
     */
    private final void decryptReportFiles() {
        if (Belmetor.getApplicationContext() == null) {
            return;
        }
        File instabugDirectory = DiskUtils.getInstabugDirectory(Belmetor.getApplicationContext(), false);
        if (instabugDirectory == null) {
            return;
        }
        Iterator it = DiskUtils.listFilesInDirectory(instabugDirectory).iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            // Only entries whose path passes isFileRelatedToBugOrCrashReport are touched, while
            // inside a matching directory each listed entry is processed without that check.
            if (FileUtils.isFileRelatedToBugOrCrashReport(file.getPath())) {
                if (!file.isDirectory()) {
                    Encryptor.decryptFile(file.getPath());
                } else if (file.isDirectory()) {
                    Iterator it2 = DiskUtils.listFilesInDirectory(file).iterator();
                    while (it2.hasNext()) {
                        Encryptor.decryptFile(((File) it2.next()).getPath());
                    }
                }
            }
        }
    }

    private final void encryptReportFiles() {
        if (Belmetor.getApplicationContext() == null) {
            return;
        }
        File instabugDirectory = DiskUtils.getInstabugDirectory(Belmetor.getApplicationContext(), false);
        if (instabugDirectory == null) {
            return;
        }
        Iterator it = DiskUtils.listFilesInDirectory(instabugDirectory).iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            if (FileUtils.isFileRelatedToBugOrCrashReport(file.getPath())) {
                if (!file.isDirectory()) {
                    FileUtils.encryptFile(file.getPath());
                } else if (file.isDirectory()) {
                    Iterator it2 = DiskUtils.listFilesInDirectory(file).iterator();
                    while (it2.hasNext()) {
                        FileUtils.encryptFile(((File) it2.next()).getPath());
                    }
                }
            }
        }
    }

    public final void migrate() {
        // Every file is decrypted before any is encrypted, so each file is encrypted only after
        // its decrypt step has run.
        decryptReportFiles();
        encryptReportFiles();
        // Saved even when a pass returned early, so a later version-1 check in the migrator no
        // longer starts the migration.
        InstabugCore.saveEncryptorVersion(2);
    }
}
