/*
 * Each test gets a manager rooted in a fresh temporary directory and hands it in-memory uploads
 * built by zip(). It then checks which files land in the manager's NTLM folder, what the download
 * methods write to a captured response, and which files are reported missing. Uploads are mocked
 * FileItems whose input stream reads the built bytes. The licence test feeds the manager into a
 * real LicenceStateManager with an unlicensed plug-in manager.
 */
package org.cyvino.easysso.ntlm.jespa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload2.core.FileItem;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.license.LicenceStateManager;

/**
 * Taking the uploaded Jespa zip and licence key, and the licence state they lead to.
 */
class NTLMFileManagerTest {
    /**
     * JUnit makes and removes a new directory for each test, so no test sees another's stored
     * files.
     */
    @TempDir
    Path home;

    private NTLMFileManager manager() {
        ApplicationInfoService app = mock(ApplicationInfoService.class);
        // The data folder lies below the temp directory and doesn't exist beforehand.
        when(app.getApplicationSpecificDataStorage()).thenReturn(home.resolve("data/easysso").toString());
        return new NTLMFileManager(app);
    }

    private static FileItem<?> upload(byte[] content) throws IOException {
        FileItem<?> item = mock(FileItem.class);
        // A new stream on every call, so the manager can open the upload more than once and read
        // it from the start each time.
        when(item.getInputStream()).thenAnswer(i -> new ByteArrayInputStream(content));
        return item;
    }

    // A zip (or jar) of the given entries: name, content, name, content...
    private static byte[] zip(Object... entries) throws IOException {
        // Arguments come in name/content pairs; an odd count makes entries[i + 1] go past the end
        // of the array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes its central directory; the bytes are taken only after the
        // try block ends.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // A byte array is written as it is, which lets a test nest a zip as a jar; a
                // string is written with the platform charset.
                out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private Set<String> dataFiles(NTLMFileManager manager) {
        // Only the names directly in the NTLM folder, sorted so that equality with Set.of depends
        // on the contents alone.
        return new TreeSet<>(Arrays.asList(new File(manager.getNtlmPath()).list()));
    }

    @Nested
    class LibraryZip {
        @Test
        void validZipYieldsLibraryDocumentationScriptAndEula() throws Exception {
            NTLMFileManager manager = manager();
            // Every file sits under a version folder, and the source file is left out, so files
            // must be picked by name, not by path.
            assertTrue(manager.processJespaLibrary(upload(zip("jespa-1.2.3/lib/jespa-jakarta-1.2.3.jar", "jar",
                    "jespa-1.2.3/docs/Jespa_Manual.txt", "doc", "jespa-1.2.3/SetComputerPassword.vbs", "script",
                    "jespa-1.2.3/EULA.txt", "eula", "jespa-1.2.3/src/Other.java", "other"))));

            // The stored names lose their folders: jespa-1.2.3/lib/jespa-jakarta-1.2.3.jar is kept
            // as jespa-jakarta-1.2.3.jar.
            assertEquals(Set.of("EULA.txt", "Jespa_Manual.txt", "SetComputerPassword.vbs", "jespa-jakarta-1.2.3.jar"), dataFiles(manager));
            assertTrue(manager.libraryExists());
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // The response stream passes every byte it gets to the buffer, so the download equals
            // the script entry's content.
            manager.writePasswordScript(response(sent));
            assertEquals("script", sent.toString());
        }

        @Test
        void zipWithoutLibraryIsRefusedAndKeepsThePreviousOne() throws Exception {
            NTLMFileManager manager = manager();
            manager.processJespaLibrary(upload(zip("jespa-jakarta-1.2.3.jar", "jar")));
            // The second zip's jar name lacks "jakarta", so it holds no library; the upload fails
            // and its manual isn't stored either.
            assertFalse(manager.processJespaLibrary(upload(zip("docs/Jespa_Manual.txt", "doc", "jespa-1.2.4.jar", "x"))));
            assertEquals(Set.of("jespa-jakarta-1.2.3.jar"), dataFiles(manager));
        }

        @Test
        void newLibraryReplacesTheOldOneAndItsLoadedCopy() throws Exception {
            NTLMFileManager manager = manager();
            manager.processJespaLibrary(upload(zip("jespa-jakarta-1.2.3.jar", "old")));
            new File(manager.getNtlmPath(), "ioplex-jakarta-jespa.jar").createNewFile();
            manager.processJespaLibrary(upload(zip("jespa-jakarta-1.2.4.jar", "new")));
            assertEquals(Set.of("jespa-jakarta-1.2.4.jar"), dataFiles(manager));
        }

        @Test
        void missingFilesAreReportedAsNotFound() {
            NTLMFileManager manager = manager();
            // A new temp directory holds nothing, so both the library check and the file getters
            // have nothing to find.
            assertFalse(manager.libraryExists());
            assertThrows(NTLMFileNotFoundException.class, () -> manager.writeDocumentation(response(new ByteArrayOutputStream())));
            assertThrows(NTLMFileNotFoundException.class, manager::getJespaEULA);
        }
    }

    @Nested
    class Licence {
        private final PluginLicenseManager unlicensed = mock(PluginLicenseManager.class);

        Licence() {
            // An absent licence, so the plug-in side contributes no licence details.
            when(unlicensed.getLicense()).thenReturn(Option.none());
        }

        @Test
        void withoutKeyJespaStatusIsZero() throws Exception {
            NTLMFileManager manager = manager();
            // The library jar is itself a zip holding one text file and no licence key, which
            // leaves the key details empty.
            manager.processJespaLibrary(upload(zip("jespa-jakarta-1.2.3.jar", zip("jespa/x.txt", "x"))));
            assertTrue(manager.getJespaLicenceDetailsFromFile().isEmpty());
            assertEquals(0, new LicenceStateManager(unlicensed, manager).getLicenseDetails().get("jespaStatus"));
        }
    }

    private static HttpServletResponse response(ByteArrayOutputStream sink) throws IOException {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Only write(int) is implemented, so bulk writes go through OutputStream's byte-by-byte
        // default and still reach the sink.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
            public void write(int b) { sink.write(b); }
        });
        return response;
    }
}
