/*
 * The files of the Jespa library that an admin uploads, kept in the plug-in's data folder: the
 * library jar (jespa-jakarta-x.y.z.jar, which JespaClassLoader loads), its documentation, the
 * computer-password script SetComputerPassword.vbs, the EULA and the licence key. The library zip
 * is unpacked by file name, whatever folder the files sit in; the licence key is packaged into the
 * library jar, where the library reads it. Licence details are reported only from a key that the
 * uploaded library's own licence class accepts.
 */
package org.cyvino.easysso.ntlm.jespa;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;

@Component
public class NTLMFileManager {

    private static final Logger log = Logger.getLogger(NTLMFileManager.class);

    // The library jar as uploaded, and the copy JespaClassLoader makes of it and loads
    private static final Pattern LIBRARY = Pattern.compile("jespa-jakarta-\\d+\\.\\d+\\.\\d+\\.jar", Pattern.CASE_INSENSITIVE);
    private static final String LIBRARY_COPY = "ioplex-jakarta-jespa.jar";
    private static final Pattern DOCUMENTATION = Pattern.compile(".*manual.*\\.(pdf|html?|txt)", Pattern.CASE_INSENSITIVE);
    private static final Pattern EULA = Pattern.compile(".*eula.*\\.txt", Pattern.CASE_INSENSITIVE);
    private static final Pattern PASSWORD_SCRIPT = Pattern.compile("SetComputerPassword\\.vbs");

    // The uploaded licence key in the data folder, and the resource the library reads it from
    private static final String LICENCE_KEY = "jespa_license.key";
    private static final String LICENCE_ENTRY = "jespa/license.key";
    private static final String LICENCE_CLASS = "jespa.License";

    // Servlets that stream the documentation and the script (mapped in the plug-in descriptor)
    private static final String DOCUMENTATION_PATH = "/plugins/servlet/easysso/documentation";
    private static final String PASSWORD_SCRIPT_PATH = "/plugins/servlet/easysso/passwordscript";

    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public NTLMFileManager(ApplicationInfoService applicationInfoService) {
        this.applicationInfoService = applicationInfoService;
    }

    /**
     * The plug-in's data folder, created when missing.
     */
    public String getNtlmPath() {
        File folder = new File(applicationInfoService.getApplicationSpecificDataStorage());
        if (!folder.exists() && !folder.mkdirs()) {
            log.warn("Cannot create the data folder " + folder);
        }
        return folder.getPath();
    }

    public String getBaseURL() {
        return applicationInfoService.getBaseUrl();
    }

    public boolean libraryExists() {
        return getLibraryJar() != null;
    }

    /**
     * Unpacks the library zip into the data folder, replacing the files of any library uploaded
     * before (the licence key stays). A zip without the library jar is refused: false, and nothing
     * changes.
     */
    public boolean processJespaLibrary(FileItem<?> zip) throws IOException {
        if (!zipHoldsLibrary(zip)) {
            log.warn("The uploaded zip " + zip.getName() + " holds no Jespa library (jespa-jakarta-x.y.z.jar)");
            return false;
        }

        File folder = new File(getNtlmPath());
        File[] previous = folder.listFiles(file -> isLibraryFile(file.getName()) || file.getName().equals(LIBRARY_COPY));
        if (previous != null) {
            for (File file : previous) {
                Files.delete(file.toPath());
            }
        }

        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String name = fileName(entry);
                if (!entry.isDirectory() && isLibraryFile(name)) {
                    Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    log.info("Extracted " + name + " from the Jespa zip");
                }
            }
        }
        return true;
    }

    /**
     * Stores the uploaded licence key in the data folder; packageLicenceIntoJar then puts it into
     * the library.
     */
    public boolean processJespaLicenceUpload(FileItem<?> licence) throws IOException {
        try (InputStream in = licence.getInputStream()) {
            Files.copy(in, new File(getNtlmPath(), LICENCE_KEY).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * Writes the stored licence key into the library jar as the resource the library reads. When
     * that is the uploaded jar, JespaClassLoader's copy of it is removed so that the next reload
     * copies the jar with the key. False when there is no key or no library, or on error.
     */
    public boolean packageLicenceIntoJar() {
        File key = new File(getNtlmPath(), LICENCE_KEY);
        File jar = getLibraryJar();
        if (!key.isFile() || jar == null) {
            return false;
        }

        File packaged = new File(jar.getParentFile(), jar.getName() + ".tmp");
        try {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
                 ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(packaged.toPath()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    if (!entry.getName().equals(LICENCE_ENTRY)) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        in.transferTo(out);
                        out.closeEntry();
                    }
                }
                out.putNextEntry(new ZipEntry(LICENCE_ENTRY));
                Files.copy(key.toPath(), out);
                out.closeEntry();
            }
            Files.move(packaged.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!jar.getName().equals(LIBRARY_COPY)) {
                Files.deleteIfExists(new File(jar.getParentFile(), LIBRARY_COPY).toPath());
            }
            return true;
        } catch (IOException e) {
            log.error("Cannot package the licence key into " + jar, e);
            packaged.delete();
            return false;
        }
    }

    /**
     * The details of the stored licence key (description, expiration in seconds, userLimit), read
     * through the uploaded library's own licence class, loaded from the jar in a class loader of
     * its own. A key that class refuses, a missing key or a missing library give an empty map.
     */
    public Map<String, Object> getJespaLicenceDetailsFromFile() {
        Map<String, Object> details = new HashMap<>();
        File key = new File(getNtlmPath(), LICENCE_KEY);
        File jar = getLibraryJar();
        if (!key.isFile() || jar == null) {
            return details;
        }

        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
             InputStream in = new FileInputStream(key)) {
            Class<?> licenceClass = Class.forName(LICENCE_CLASS, true, loader);
            Object licence = licenceClass.getConstructor(InputStream.class).newInstance(in);
            Method get = licenceClass.getMethod("get", String.class);
            Object description = get.invoke(licence, "description");
            Object expiration = get.invoke(licence, "expiration");
            Object userLimit = get.invoke(licence, "userLimit");
            if (description != null) {
                details.put("description", description.toString());
            }
            if (expiration instanceof Number) {
                details.put("expiration", ((Number) expiration).longValue());
            }
            if (userLimit instanceof Number) {
                details.put("userLimit", ((Number) userLimit).intValue());
            }
        } catch (InvocationTargetException e) {
            log.info("The Jespa library refused the licence key: " + e.getCause());
        } catch (ReflectiveOperationException | IOException | LinkageError e) {
            log.warn("Cannot read the Jespa licence key through the library", e);
        }
        return details;
    }

    /**
     * The EULA text, escaped for HTML.
     */
    public String getJespaEULA() throws NTLMFileNotFoundException {
        File eula = findFile(EULA, "EULA");
        try {
            return StringEscapeUtils.escapeHtml4(Files.readString(eula.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new NTLMFileNotFoundException("Cannot read the Jespa EULA: " + e.getMessage());
        }
    }

    /**
     * An HTML link to the documentation servlet, named after the documentation file.
     */
    public String getDocumentationLink() throws NTLMFileNotFoundException {
        return link(DOCUMENTATION_PATH, findFile(DOCUMENTATION, "documentation").getName());
    }

    /**
     * An HTML link to the password script servlet.
     */
    public String getPasswordScriptLink() throws NTLMFileNotFoundException {
        return link(PASSWORD_SCRIPT_PATH, findFile(PASSWORD_SCRIPT, "computer password script").getName());
    }

    /**
     * Streams the documentation, to be shown in the browser.
     */
    public void writeDocumentation(HttpServletResponse response) throws NTLMFileNotFoundException {
        write(findFile(DOCUMENTATION, "documentation"), "inline", response);
    }

    /**
     * Streams the computer password script as a download.
     */
    public void writePasswordScript(HttpServletResponse response) throws NTLMFileNotFoundException {
        write(findFile(PASSWORD_SCRIPT, "computer password script"), "attachment", response);
    }

    // The uploaded library jar, else JespaClassLoader's copy of it, else null
    private File getLibraryJar() {
        File folder = new File(getNtlmPath());
        File[] jars = folder.listFiles(file -> file.isFile() && LIBRARY.matcher(file.getName()).matches());
        if (jars != null && jars.length > 0) {
            return jars[0];
        }
        File copy = new File(folder, LIBRARY_COPY);
        return copy.isFile() ? copy : null;
    }

    private boolean zipHoldsLibrary(FileItem<?> zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory() && LIBRARY.matcher(fileName(entry)).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    // The files taken from the library zip
    private static boolean isLibraryFile(String name) {
        return LIBRARY.matcher(name).matches() || PASSWORD_SCRIPT.matcher(name).matches()
                || EULA.matcher(name).matches() || DOCUMENTATION.matcher(name).matches();
    }

    // The entry's file name without its folders
    private static String fileName(ZipEntry entry) {
        String name = entry.getName().replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private File findFile(Pattern name, String what) throws NTLMFileNotFoundException {
        File[] files = new File(getNtlmPath()).listFiles(file -> file.isFile() && name.matcher(file.getName()).matches());
        if (files == null || files.length == 0) {
            throw new NTLMFileNotFoundException("The Jespa " + what + " is not available: upload the Jespa library zip");
        }
        return files[0];
    }

    private String link(String servletPath, String name) {
        return "<a href=\"" + StringEscapeUtils.escapeHtml4(getBaseURL() + servletPath) + "\" target=\"_blank\">"
                + StringEscapeUtils.escapeHtml4(name) + "</a>";
    }

    private void write(File file, String disposition, HttpServletResponse response) {
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        response.setHeader("Content-Disposition", disposition + "; filename=\"" + file.getName() + "\"");
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
        } catch (IOException e) {
            log.warn("Cannot send " + file.getName(), e);
        }
    }
}
