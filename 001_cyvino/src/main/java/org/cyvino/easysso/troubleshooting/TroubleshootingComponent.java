/*
 * Does the file work behind troubleshooting: deleting the plugin's data folder, listing
 * downloadable log files, finding one by name and rotating the jespa log. The listing scans the
 * log folder captured at construction and puts the jespa log first, but only when that log lies
 * under the home directory. Rotation shifts jespa.log.N to N+1, drops jespa.log.9, moves jespa.log
 * to jespa.log.1 and creates an empty jespa.log, with temporary jespa log settings in force around
 * the move. Changes are reported to the StateManager's current state.
 */
package org.cyvino.easysso.troubleshooting;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.ApplicationProperties;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.jespa.JespaLogComponent;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

@Component
@ExportAsService(TroubleshootingComponent.class)
public class TroubleshootingComponent {
    private static final Logger log = Logger.getLogger(TroubleshootingComponent.class);

    private final ApplicationProperties applicationProperties;
    private final ApplicationInfoService applicationInfoService;
    private final JespaLogComponent jespaLogComponent;
    private final StateManager stateManager;
    /**
     * Read once in the constructor, so a later change to the application log path is not picked
     * up.
     */
    private final String logsDirectoryPath;

    @Autowired
    public TroubleshootingComponent(
            ApplicationProperties applicationProperties,
            ApplicationInfoService applicationInfoService,
            JespaLogComponent jespaLogComponent,
            StateManager stateManager
    ) {
        this.applicationProperties = applicationProperties;
        this.applicationInfoService = applicationInfoService;
        this.logsDirectoryPath = applicationInfoService.getApplicationLogPath();
        this.jespaLogComponent = jespaLogComponent;
        this.stateManager = stateManager;
    }

    /*
     * Removes the EasySSO data folder.
     */
    public boolean deleteEasySSOFolder() {
        // Returns true when the folder and all its content were deleted, or when it is missing or
        // not writable. Returns false when any entry, or the folder itself, could not be deleted.
        String path = applicationInfoService.getApplicationSpecificDataStorage();
        boolean result = false;
        File file = new File(path);
        if (file.exists() && file.canWrite()) {
            if (deleteFolderContent(file.getPath())) {
                result = file.delete();
            }
        } else {
            // folder does not exist or is not writable, treated as already deleted
            result = true;
        }
        // The library and licence checks run whatever the outcome, so the current state reflects
        // what is left on disk.
        stateManager.getCurrentState().checkLibrary();
        stateManager.getCurrentState().checkJespaLicence();
        return result;
    }

    /**
     * Empties a folder depth first: each subfolder is emptied and then deleted, and each file is
     * deleted. The first entry that will not delete ends the walk with false. A missing or
     * unwritable folder, or one whose listing fails, counts as success.
     */
    private boolean deleteFolderContent(String path) {
        boolean result = true;
        File file = new File(path);
        if (file.exists() && file.canWrite()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File subfile : files) {
                    if (subfile.isDirectory()) {
                        // A subfolder that could not be emptied also fails its own delete below,
                        // so the method returns false there.
                        result = result && deleteFolderContent(subfile.getPath());
                    }
                    if (!subfile.delete()) {
                        return false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a new list on every call: the jespa log first when available, then the matching files
     * of the log folder in the order listFiles returns them. A missing folder yields only the
     * jespa entry, or an empty list.
     */
    public List<TroubleshootingItem> getResources() {
        List<TroubleshootingItem> list = new ArrayList<TroubleshootingItem>();
        File folder = new File(logsDirectoryPath);

        TroubleshootingItem jespaLogFile = getJespaLogFile();
        if (jespaLogFile != null) {
            list.add(jespaLogFile);
        }
        if (folder.exists()) {
            File[] filtered = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    // Accepts app.log, catalina.out and app.log.3. It rejects app.log.10, because
                    // \d is one digit, and my-app.log.2, because \w excludes the hyphen.
                    // Subfolders are never accepted.
                    return pathname.isFile()
                            // the jespa log is handled in getJespaLogFile
                            && !pathname.getAbsolutePath().equals(jespaLogComponent.getJespaLogPath())
                            // other files ending with .log .out or .log.N
                            && (name.endsWith(".log") || name.endsWith(".out") || name.matches("\\w*\\.log\\.\\d$"));

                }
            });
            if (filtered != null) {
                for (File file : filtered) {
                    TroubleshootingItem item = new TroubleshootingItem(TroubleshootingItem.Type.FILE, file.getName(), file.getAbsolutePath());
                    item.setSize(file.length());
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Returns the jespa log file as a troubleshooting item if it exists inside the home directory.
     *
     * @return the jespa log item, or null if not available
     */
    @Nullable
    public TroubleshootingItem getJespaLogFile() {
        final String jespaLogPath = jespaLogComponent.getJespaLogPath();
        if (jespaLogPath == null) {
            log.debug("logging via log4j, no jespa log path exists");
            return null;
        }
        final File jespaLogFile = new File(jespaLogPath);
        final String jespaLogAbsolutePath = jespaLogFile.getAbsolutePath();
        // The jespa log is offered only when a home directory is known, the log path lies under it
        // (compared by path components) and the file exists.
        if (applicationProperties.getHomeDirectory() != null && jespaLogFile.toPath().startsWith(applicationProperties.getHomeDirectory().toPath()) && jespaLogFile.exists()) {
            // The display name is the path relative to the home directory, with a leading
            // separator; home /data and log /data/log/jespa.log give /log/jespa.log.
            final String displayName = jespaLogFile.getAbsolutePath().substring(applicationProperties.getHomeDirectory().getPath().length());
            final TroubleshootingItem jespaTrItem = new TroubleshootingItem(TroubleshootingItem.Type.FILE, displayName, jespaLogFile.getName(), jespaLogAbsolutePath, false);
            jespaTrItem.setSize(jespaLogFile.length());
            return jespaTrItem;
        } else {
            return null;
        }
    }

    /**
     * Rescans the files on each call and returns the first item whose displayable name equals the
     * given name exactly, or null when none does.
     */
    public TroubleshootingItem getResourceByFilename(String filename) {
        List<TroubleshootingItem> files = getResources();

        for (TroubleshootingItem file : files) {
            if (file.getDisplayableName().equals(filename))
                return file;
        }

        return null;
    }

    /**
     * Returns the files in descending order of File's natural, lexicographic path order;
     * {jespa.log.1, jespa.log.3, jespa.log.2} becomes [jespa.log.3, jespa.log.2, jespa.log.1]. The
     * input set is copied, not changed.
     */
    public List<File> reverseSort(Set<File> files) {
        List<File> newFiles = new ArrayList<>(files);
        List<File> sortedFiles = new ArrayList<>();

        Collections.sort(newFiles);

        for (int i = newFiles.size() - 1; i >= 0; i--)
            sortedFiles.add(newFiles.get(i));

        return sortedFiles;
    }

    /**
     * Returns an empty string on success, or a message saying why rotation stopped; problems are
     * returned as text, not thrown.
     */
    public String doRotation() {
        final String jespaLogFilePath = jespaLogComponent.getJespaLogPath(true);
        if (jespaLogFilePath == null) {
            log.error("jespaLogComponent.getJespaLogPath returned null");
            return "jespaLogComponent.getJespaLogPath returned null";
        }
        File jespaLogFile = new File(jespaLogFilePath);
        // If jespa.log not found
        if (!jespaLogFile.exists()) {
            if (log.isDebugEnabled())
                log.debug("jespa.log not found");
            return "jespa.log not found";
        }
        Set<File> allJespaLogFiles = jespaLogComponent.getAllJespaLogFiles();
        // Remove jespa.log from jespa.log.N files list
        allJespaLogFiles.remove(jespaLogFile);

        // Rename all jespa.log.N files to the jespa.log.N+1 files
        if (allJespaLogFiles.size() > 0) {
            // Process the jespa.log.N files in reverse order
            for (File file : reverseSort(allJespaLogFiles)) {
                // remove jespa.log.9 file
                if (file.getName().equals("jespa.log.9")) {
                    if (!file.delete()) {
                        if (log.isDebugEnabled())
                            log.debug("Could not delete jespa.log.9");
                    }
                } else {
                    // Rename file
                    String name = file.getName();
                    // Only the last character is parsed, so jespa.log.4 gives 4 and is renamed to
                    // jespa.log.5. Working from the highest number down means each target name has
                    // already been freed.
                    String numberString = name.substring(name.length() - 1);
                    try {
                        int number = Integer.parseInt(numberString);
                        String newJespaLogFileName = "jespa.log." + (number + 1);
                        // A file that cannot be renamed is deleted instead, and rotation stops
                        // there, leaving jespa.log and the lower-numbered files where they are.
                        if (!renameFile(file, newJespaLogFileName)) {
                            // if file hasn't renamed, remove it
                            if (!file.delete()) {
                                if (log.isDebugEnabled())
                                    log.debug("Could not rename file to " + newJespaLogFileName);
                            }
                            return "Could not rename file to " + newJespaLogFileName;
                        }
                    } catch (NumberFormatException ignore) {
                        if (log.isDebugEnabled())
                            log.debug("Could not extract number from log file " + name);
                        // A name whose last character is not a digit also stops the rotation
                        // before jespa.log is moved.
                        return "Could not extract number from log file " + name;
                    }
                }

            }
        } else {
            if (log.isDebugEnabled())
                log.debug("No old jespa.log.N files found");
        }

        // The current level and Log4j choice are saved so they can be restored once jespa.log has
        // been moved.
        String jespaLogLevel = jespaLogComponent.getJespaLogLevel();
        String jespaLog4Choise = jespaLogComponent.getLog4Choice();

        jespaLogComponent.setJespaLogLevel("1"); // Set logging to level to 1 and logging via Log4j to 'true'
        jespaLogComponent.setLog4Choice("true");

        // settingsUpdated on the current state applies the temporary settings before the rename;
        // the same call after restoring applies the saved ones again.
        resetJespaLogLevel();

        // If jespa.log cannot be renamed, no new file is created, and the method still returns an
        // empty string after restoring the settings.
        if (renameFile(jespaLogFile, "jespa.log.1")) {
            // Create new jespa.log file
            File newJespaLogFile = new File(jespaLogFile.getParentFile().getPath() + File.separator + "jespa.log");
            boolean newJespaLogFileCreated = false;
            try {
                // createNewFile returns false when jespa.log already exists; both that case and an
                // IOException lead to the error log below.
                if (newJespaLogFile.createNewFile())
                    newJespaLogFileCreated = true;
            } catch (IOException ignore) {
                // reported below
            }
            if (!newJespaLogFileCreated)
                log.error("Could not create the new jespa.log file");
        }

        jespaLogComponent.setJespaLogLevel(jespaLogLevel);
        jespaLogComponent.setLog4Choice(jespaLog4Choise);

        resetJespaLogLevel();

        return "";
    }

    // Renames the file within its parent folder
    private boolean renameFile(File file, String newFileName) {
        // The new file stays in the same folder. A false result from renameTo is logged at debug
        // level and passed back to the caller.
        String newFilePath = file.getParentFile().getPath() + File.separator + newFileName;
        File newFile = new File(newFilePath);
        if (!file.renameTo(newFile)) {
            if (log.isDebugEnabled())
                log.debug("Could not rename file " + file.getName());
            return false;
        }
        return true;
    }

    private void resetJespaLogLevel() {
        stateManager.getCurrentState().settingsUpdated();
    }
}
