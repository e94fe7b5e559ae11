package org.cyvino.easysso.ntlm.jespa;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

/**
 * Loads the Jespa library jar, together with an SPNEGO extension resource, into a child
 * URLClassLoader and creates its objects by reflection. A shared cached timestamp drives reloads:
 * the constructor and each checked accessor call checkForJespaReload first. That method rebuilds
 * the loader when the shared value is later than localTimestamp, and the rebuild clears the cached
 * licence and service objects. HTTP security services are javassist proxies whose isProtected
 * answer is combined with the state manager's filtering decision and recorded on the request. The
 * last logger level set is kept and reapplied after every reload.
 */
public class JespaClassLoader {
    public static final Logger jespaLog = Logger.getLogger("jespa");

    /**
     * Set on each request by JespaMethodHandler to the combined isProtected result;
     * JespaConnectionIdRequestWrapper reads it to decide whether to append the session id.
     */
    public static final String REQUEST_IS_PROTECTED_ATTRIBUTE = "org.cyvino.easysso.request.isProtected";

    private static final Logger log = Logger.getLogger(JespaClassLoader.class);

    private static final String CACHE_KEY = "org.cyvino.easysso.jespalibrary";

    private final String location;
    private final StateManager stateManager;
    /**
     * Loader for the Jespa classes; replaced on each successful reload and left as it was when no
     * jar is found, so it is null until the first load succeeds.
     */
    private URLClassLoader child;
    /**
     * Cached Jespa objects, created lazily and set back to null on every reload so no object from
     * an older loader is handed out.
     */
    private Object licenceCache;
    private Object httpSecurityCache;
    private Object spnegoHttpSecurityCache;
    private String logLevel = null;

    // Jespa jar reload tracking
    private long localTimestamp = 0;
    /**
     * Cluster-wide load timestamp; a value later than localTimestamp tells this node to rebuild
     * its loader.
     */
    private CachedReference<Long> timestampCache;

    public JespaClassLoader(StateManager stateManager, NTLMFileManager ntlmFileManager, CacheManager cacheManager) throws IOException {
        this.stateManager = stateManager;
        this.location = ntlmFileManager.getNtlmPath() + File.separatorChar;

        // Replicated remote entry that expires after one hour without access; the next get then
        // calls TimestampSupplier, whose current time is later than localTimestamp on any node
        // that loaded before it, so those nodes reload.
        timestampCache = cacheManager.getCachedReference(
                CACHE_KEY,
                new TimestampSupplier(),
                new CacheSettingsBuilder().replicateViaCopy().remote().expireAfterAccess(1, TimeUnit.HOURS).build()
        );

        // localTimestamp starts at 0, so this first check always loads the library.
        checkForJespaReload();
    }

    private class TimestampSupplier implements Supplier<Long> {
        @Override
        public Long get() {
            log.debug("Remote Jespa reload timestamp cache was invalid. Supplying current time as Jespa load timestamp.");
            return System.currentTimeMillis();
        }
    }

    /**
     * reset drops the shared value and get stores a fresh current time, so every node, this one
     * included, reloads on its next checked call.
     */
    public void resetJespaReloadTimestamp() {
        log.debug("Invalidating remote jespa reload timestamp");
        timestampCache.reset();
        timestampCache.get();
    }

    private void checkForJespaReload() {
        long remoteTimestamp = timestampCache.get();

        // A failed reload is only logged; callers go on with the previous loader and caches.
        if (timestampCache.get() > localTimestamp) {
            log.debug(MessageFormat.format("Remote timestamp {0} is greater than local timestamp {1}. Reloading Jespa library from jar.", remoteTimestamp, localTimestamp));
            try {
                reloadLibraryFromJar();
            } catch (IOException e) {
                log.warn("Failed to reload jespa library", e);
            }
        }
    }

    public void reloadLibraryFromJar() throws IOException {
        // Set before any file work, so a reload that fails or finds no jar is not retried until
        // the shared timestamp moves past this time.
        localTimestamp = System.currentTimeMillis();

        File jespaLibrary = new File(location + "ioplex-jakarta-jespa.jar");
        if (!jespaLibrary.exists()) {
            Path locationPath = Path.of(location);
            // find() needs only part of the name to match, e.g. "jespa-jakarta-2.1.0.jar"; depth 1
            // limits the search to location itself.
            Pattern pattern = Pattern.compile("jespa-jakarta-\\d+.\\d+.\\d+.jar", Pattern.CASE_INSENSITIVE);

            List<Path> result;
            try (Stream<Path> pathStream = Files.find(
                    locationPath,
                    1,
                    (p, basicFileAttributes) -> {
                        String fileName = p.getFileName().toString();
                        Matcher matcher = pattern.matcher(fileName);
                        return matcher.find();
                    })) {
                result = pathStream.collect(Collectors.toList());
            }

            // Exactly one match is copied to the fixed name; none logs and returns without
            // touching the loader, and more than one throws.
            switch (result.size()) {
                default:
                    throw new IOException("More than one Jespa Jakarta library found");
                case 0:
                    log.error("No Jespa Jakarta library found");
                    return;
                case 1:
                    log.debug(MessageFormat.format("Jespa library {0} found", result.get(0)));
                    Path foundJespa = result.get(0);
                    Path newJespaPath = Path.of(location, "ioplex-jakarta-jespa.jar");
                    Files.copy(foundJespa, newJespaPath, StandardCopyOption.REPLACE_EXISTING);
                    log.debug("Jespa jakarta library copied to " + "ioplex-jakarta-jespa.jar");
            }
        }

        // Falls back to the library directory when the temp directory is missing and can't be
        // created.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            tmpDir = new File(location);
        }

        File tempFile = null;
        try {
            // The loader reads this copy, so the jar under location can be replaced while loaded;
            // if creation fails, a time-stamped name in the same directory is used instead.
            tempFile = File.createTempFile("ioplex-jakarta-jespa.jar", ".tmp", tmpDir);
        } catch (IOException e) {
            e.printStackTrace();
            tempFile = new File(tmpDir, "ioplex-jakarta-jespa.jar" + System.currentTimeMillis() + ".tmp");
        }

        if (tempFile == null) {
            log.error("CAN'T INSTANTIATE TMP FILE");
            return;
        }

        // Removed at JVM exit by both deleteOnExit and a shutdown hook.
        tempFile.deleteOnExit();
        File tempFileToDelete = tempFile;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                FileUtils.deleteQuietly(tempFileToDelete);
            }
        });
        FileUtils.copyFile(jespaLibrary, tempFile);
        URL jespaLibraryLocation = tempFile.toURI().toURL();
        URL spnegoExtension = getClass().getClassLoader().getResource("easysso.spnego.jar");

        // Parent-first delegation means classes the StateManager's loader can find come from it;
        // otherwise the extension jar is searched before the library.
        child = new URLClassLoader(new URL[]{spnegoExtension, jespaLibraryLocation}, stateManager.getClass().getClassLoader());
        // A level remembered from setLoggerLevel is applied again to the new loader's LogStream.
        if (logLevel != null) {
            try {
                setLoggerLevel(logLevel);
            } catch (InitializationException e) {
                log.warn("Exception during attempt to set logging levels: ", e);
            }
        }
        licenceCache = null;
        httpSecurityCache = null;
        spnegoHttpSecurityCache = null;
    }


    @SuppressWarnings("unchecked")
    private Class<?> getClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, child);
    }

    /**
     * Remembers level even when null so reloads reapply it, then installs a Log4jLogStream on the
     * jespa logger as Jespa's LogStream instance. Unknown level text falls back to INFO, e.g.
     * "verbose" gives Level.INFO. When called from reloadLibraryFromJar, localTimestamp was just
     * set, so the check here reloads again only if the shared timestamp is later still.
     */
    public void setLoggerLevel(String level)
            throws InitializationException {
        checkForJespaReload();
        logLevel = level;
        if (log.isDebugEnabled()) {
            log.debug("Setting logger level: " + level);
        }
        if (level != null) {
            Level log4jLevel = Level.toLevel(level, Level.INFO);
            try {
                Class<?> logStream = getClass("jespa.util.LogStream");
                Method setInstance = logStream.getMethod("setInstance", PrintStream.class);
                Class<?> log4jLogStreamClass = getClass("jespa.util.Log4jLogStream");
                @SuppressWarnings("unchecked")
                Constructor<?> constructor = log4jLogStreamClass.getConstructor(Logger.class, Level.class);
                Object log4jStreamObject = constructor.newInstance(jespaLog, log4jLevel);
                setInstance.invoke(null, log4jStreamObject);
            } catch (Exception e) {
                log.warn("EasySSO ClassLoader Exception: " + e.getLocalizedMessage(), e);
                // handleException classifies the cause, e.g. a ClassNotFoundException becomes
                // NO_ZIP.
                throw new InitializationException(e);
            }
        }
    }

    public Object getLicenceObject()
            throws InitializationException {
        checkForJespaReload();
        return getLicenceObject(true);
    }

    /**
     * Unlike the checked accessors, the three LogStream helpers do not look for a reload and only
     * log failures; getJespaLogStreamInstance then returns null.
     */
    public void setJespaLogLevel(int level) {
        try {
            Class<?> logStream = getClass("jespa.util.LogStream");
            // Integer.TYPE selects a setLevel(int) method, not setLevel(Integer).
            Method setLevel = logStream.getMethod("setLevel", Integer.TYPE);
            setLevel.invoke(null, level);
        } catch (Exception e) {
            log.warn("EasySSO ClassLoader Exception, could not set jespa log level: " + e.getLocalizedMessage(), e);
        }
    }

    public void setJespaLogStreamInstance(PrintStream printStream) {
        try {
            Class<?> logStream = getClass("jespa.util.LogStream");
            Method setInstance = logStream.getMethod("setInstance", PrintStream.class);
            setInstance.invoke(null, printStream);
        } catch (Exception e) {
            log.warn("EasySSO ClassLoader Exception, could not set jespa log instance: " + e.getLocalizedMessage(), e);
        }
    }

    public PrintStream getJespaLogStreamInstance() {
        try {
            Class<?> logStream = getClass("jespa.util.LogStream");
            Method getInstance = logStream.getMethod("getInstance");
            return (PrintStream) getInstance.invoke(null);
        } catch (Exception e) {
            log.warn("EasySSO ClassLoader Exception, could not set jespa log instance: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Returns the cached licence object or builds one, preferring a constructor that takes an
     * InputStream (passed null) and falling back to the no-argument one. doLog only controls the
     * warning; any failure is still thrown as an InitializationException.
     */
    @Nullable
    public Object getLicenceObject(boolean doLog)
            throws InitializationException {
        checkForJespaReload();
        if (licenceCache != null) {
            return licenceCache;
        }
        try {
            Class<?> licence = getClass("jespa.License");
            if (licence == null) {
                return licence;
            }

            try {
                Constructor<?> constructor = licence.getDeclaredConstructor(new Class<?>[]{InputStream.class});
                licenceCache = constructor.newInstance(new Object[]{null});
            } catch (final NoSuchMethodException e) {
                Constructor<?> constructor = licence.getConstructor();
                licenceCache = constructor.newInstance();
            }
            return licenceCache;
        } catch (Exception e) {
            if (doLog) {
                log.warn("EasySSO ClassLoader Exception: " + e.getLocalizedMessage());
            }
            throw new InitializationException(e);
        }
    }

    public Object getHttpSecurityServiceObject()
            throws InitializationException {
        checkForJespaReload();
        // Created once per loader; reloads clear it so the next call builds a proxy from the new
        // classes.
        if (httpSecurityCache == null) {
            httpSecurityCache = createObject("NTLM HTTPSecurityService");
        }
        return httpSecurityCache;
    }

    /**
     * Builds a javassist subclass of Jespa's HttpSecurityService through its no-argument
     * constructor; only isProtected and isAllowedAccess go through JespaMethodHandler. Each call
     * makes a new object, and serviceName is used only in the log line. The NTLM and SPNEGO
     * getters differ only in which cache field holds the result.
     */
    public Object createObject(String serviceName) throws InitializationException {
        try {
            ProxyFactory factory = new ProxyFactory();
            Class<?> httpSecurityServiceClass = getClass("jespa.http.HttpSecurityService");
            factory.setSuperclass(httpSecurityServiceClass);
            factory.setFilter(new MethodFilter() {
                public boolean isHandled(Method method) {
                    return method.getName().equals("isProtected") || method.getName().equals("isAllowedAccess");
                }
            });
            MethodHandler methodHandler = new JespaMethodHandler();
            Object serviceObject = factory.create(new Class[0], new Object[0], methodHandler);
            if (log.isDebugEnabled()) {
                log.debug(serviceName + " is created");
            }
            return serviceObject;
        } catch (Exception e) {
            log.warn("EasySSO ClassLoader Exception: " + e.getLocalizedMessage(), e);
            throw new InitializationException(e);
        }
    }

    public Object getSpnegoHttpSecurityServiceObject()
            throws InitializationException {
        checkForJespaReload();
        if (spnegoHttpSecurityCache == null) {
            spnegoHttpSecurityCache = createObject("SPNEGO HTTPSecurityService");
        }
        return spnegoHttpSecurityCache;
    }

    /**
     * isProtected is true only when Jespa's own check and the current state's needsFiltering both
     * say so; needsFiltering is not asked when Jespa says false. The result is stored on the
     * request before returning, and isAllowedAccess is passed through unchanged.
     */
    private class JespaMethodHandler implements MethodHandler {
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            if (thisMethod.getName().equals("isProtected")) {
                HttpServletRequest hreq = (HttpServletRequest) args[0];
                boolean superResult = ((Boolean) proceed.invoke(self, new Object[]{hreq})).booleanValue();
                if (log.isDebugEnabled()) {
                    log.debug("CyviNo EasySSO: Jespa Method Handler jespa isProtected result: " + superResult);
                }
                boolean finalResult = superResult
                        && JespaClassLoader.this.stateManager.getCurrentState().needsFiltering(hreq);

                if (log.isDebugEnabled()) {
                    log.debug("CyviNo EasySSO: Jespa Method Handler combined isProtected result: " + finalResult);
                }
                hreq.setAttribute(REQUEST_IS_PROTECTED_ATTRIBUTE, Boolean.valueOf(finalResult));
                return Boolean.valueOf(finalResult);
            }
            return proceed.invoke(self, args);
        }
    }

    /**
     * Checks domain credentials by running one NTLM authenticate with the given account, returning
     * true when it does not throw; an authentication failure surfaces as the reflective call's
     * exception.
     */
    public boolean testConnection(String domain, String accountName, String password, String additionalParameters) throws Exception {
        checkForJespaReload();
        Map<String, String> map = new HashMap();
        map.put("service.acctname", accountName);
        map.put("bindstr", domain);
        map.put("service.password", password);
        map.put("msrpc.tcp.soTimeout", "2000");
        map.put("msrpc.tcp.connTimeout", "2000");
        map.put("dns.jndifactory.classname", "org.cyvino.com.sun.jndi.dns.DnsContextFactory");
        // additionalParameters is properties text that can override these defaults; the first
        // "jespa." in each key is removed, e.g. "jespa.bindstr=X" replaces bindstr. An IOException
        // while reading it is ignored.
        Map<String, String> additionalSettings = new HashMap(map);
        if (additionalParameters != null) {
            Properties properties = new Properties();
            try {
                properties.load(new StringReader(additionalParameters));
            } catch (IOException e) {
            }

            Iterator keyIterator = properties.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                additionalSettings.put(key.replaceFirst("jespa\\.", ""), (String) properties.get(key));
            }
        }

        Class<?> passwordCredentialClass = this.getClass("jespa.security.PasswordCredential");
        if (passwordCredentialClass == null) {
            return false;
        } else {
            Constructor<?> constructor = passwordCredentialClass.getDeclaredConstructor(new Class[]{String.class, char[].class});
            constructor.setAccessible(true);
            Object passwordCredential = constructor.newInstance(accountName, password.toCharArray());
            constructor.setAccessible(false);
            Class<?> securityProviderClass = this.getClass("jespa.ntlm.NtlmSecurityProvider");
            Constructor<?> securityProviderConstructor = securityProviderClass.getDeclaredConstructor(new Class[]{Map.class});
            securityProviderConstructor.setAccessible(true);
            Object securityProvider = securityProviderConstructor.newInstance(additionalSettings);
            securityProviderConstructor.setAccessible(false);
            Method authenticateMethod = securityProviderClass.getDeclaredMethod("authenticate", new Class[]{Object.class});
            authenticateMethod.setAccessible(true);
            ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();

            try {
                // Jespa runs with the child loader as the thread's context loader, and the
                // caller's loader is restored even when authenticate throws.
                Thread.currentThread().setContextClassLoader(this.child);
                authenticateMethod.invoke(securityProvider, new Object[]{passwordCredential});
                authenticateMethod.setAccessible(false);
            } finally {
                Thread.currentThread().setContextClassLoader(originalContextClassLoader);
            }

            return true;
        }
    }
}
