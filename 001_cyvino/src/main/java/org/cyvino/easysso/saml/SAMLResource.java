/*
 * Exposes a JAX-RS resource under /saml for administering SAML single sign-on. It reads IdP
 * metadata from a URL, an uploaded file or posted XML and returns it as JSON, saves and reads the
 * stored configuration, generates a new SP certificate and key pair, and tells the login page
 * whether to show a SAML button. Every endpoint except the button check first asks ServletHelper
 * whether the caller is an admin or a system admin. The stored configuration is a JSON string with
 * an "idps" array, read and written through SAMLStorage inside TransactionTemplate callbacks.
 * Within this resource, only the generate endpoint changes the SP certificate and private key held
 * in each IdP entry, because saves replace submitted keys with the stored ones.
 */
package org.cyvino.easysso.saml;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.troubleshooting.ServletHelper;

@Path("/saml")
@Component
public class SAMLResource {

    /**
     * Upload parser limit: a multipart request carrying more than one file makes parseRequest
     * throw, which getCertificateFromFile catches and turns into a 500 response.
     */
    private static final int MAX_FILE_COUNT = 1;

    private final UserManager userManager;
    private final SAMLStorage samlStorage;
    private final TransactionTemplate transactionTemplate;
    private final I18nResolver i18nResolver;
    private final ApplicationInfoService applicationInfoService;
    private final LicenceStateManager licenceStateManager;
    private final Logger log = Logger.getLogger(SAMLResource.class);
    /**
     * Supplies the admin and system-admin checks that gate every endpoint except
     * shouldDisplaySamlButton.
     */
    private final ServletHelper servletHelper;

    @Autowired
    public SAMLResource(UserManager userManager,
                        SAMLStorage samlStorage,
                        TransactionTemplate transactionTemplate,
                        I18nResolver i18nResolver,
                        ApplicationInfoService applicationInfoService,
                        LicenceStateManager licenceStateManager,
                        ServletHelper servletHelper) {
        this.userManager = userManager;
        this.samlStorage = samlStorage;
        this.transactionTemplate = transactionTemplate;
        this.i18nResolver = i18nResolver;
        this.applicationInfoService = applicationInfoService;
        this.licenceStateManager = licenceStateManager;
        this.servletHelper = servletHelper;
    }

    @POST
    @Path("/certificate/loadremote")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCert(@Context HttpServletRequest request) {
        // Only system administrators may fetch remote metadata; anyone else gets a 401 with no
        // body.
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final String metadataURL = request.getParameter("metadataUrl");
        String idpData = "";

        // With no metadataUrl parameter nothing is fetched, and the response is a 200 with an
        // empty body.
        if (metadataURL != null) {
            try {
                // Any failure while fetching or parsing the metadata becomes a 500 whose body
                // carries the exception message.
                IdPMetadataDetails idpMetadata = IdPMetadataDetails.getIdPMetadataFromURL(metadataURL);
                idpData = idpMetadata.toJSON().toString();
            } catch (Exception e) {
                log.error("Can't load certificate from the metadata from url", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Can't load certificate: " + e.getMessage()).build();
            }
        }
        return Response.ok(idpData).build();
    }

    @POST
    @Path("/certificate/upload")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCertificateFromFile(@Context HttpServletRequest request) {

        if (!servletHelper.isSystemAdmin(request)) {
            log.warn("EasySSO can only be configured by System Administrators");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A request that is not multipart skips parsing entirely and ends in the 406 branch below.
        boolean isMultipart = JakartaServletFileUpload.isMultipartContent(request);
        String responseText = "";

        if (isMultipart) {
            final JakartaServletFileUpload upload = new JakartaServletDiskFileUpload();
            // Must be set before parseRequest, since the limit is enforced while the request is
            // parsed.
            upload.setFileCountMax(MAX_FILE_COUNT);

            try {
                final List<FileItem> fileItems = upload.parseRequest(request);
                for (final FileItem fileItem : fileItems) {
                    // 2048 * 1024 bytes is 2 MiB. The check runs on every item, form fields
                    // included, so an oversized field also yields 405 before any file type is
                    // examined.
                    if(fileItem.getSize() > 2048 * 1024) {
                        if (log.isDebugEnabled()) {
                            log.debug("The file size is too big " + fileItem.getSize() + ". Only 2Mb allowed");
                        }
                        return Response.status(405).entity(i18nResolver.getText("saml.admin.cert.error.fileTooBig")).build();
                    }
                    if (!fileItem.isFormField()) {
                        final String fileName = fileItem.getName();
                        // The branch is chosen by name suffix only: a name ending in crt is
                        // returned verbatim as the certificate value, a name ending in xml is
                        // parsed as IdP metadata, and anything else yields 405. For example,
                        // idp.xml takes the metadata branch.
                        if (fileName.endsWith("crt")) {
                            JSONObject json = new JSONObject();
                            json.put("certificate", fileItem.getString());
                            // Each file item overwrites responseText, so the last item would win;
                            // with MAX_FILE_COUNT at 1 there is at most one.
                            responseText = json.toString();
                        } else if (fileName.endsWith("xml")) {
                            IdPMetadataDetails idpMetadata = IdPMetadataDetails.getIdPMetadataFromXML(fileItem.getString());
                            responseText = idpMetadata.toJSON().toString();
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Unsupported file type " + fileName);
                            }
                            return Response.status(405).entity(i18nResolver.getText("saml.admin.cert.error.wrongFileType")).build();
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Can't load certificate from the metadata from file", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Can't load certificate: " + e.getMessage()).build();

            }
            // A multipart request with no file part still returns a 200 with an empty body.
            return Response.ok(responseText).build();

        } else {
            log.debug("Only multipart form allowed");
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

    }

    @POST
    @Path("/certificate")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCertificateFromText(@FormParam("xmlData") String xmlData, @Context HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            log.warn("EasySSO can only be configured by System Administrators");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        String idpData = "";

        // A missing xmlData form field gives a 200 with an empty body.
        if (xmlData != null) {
            try {
                IdPMetadataDetails idpMetadata = IdPMetadataDetails.getIdPMetadataFromXML(xmlData);
                idpData = idpMetadata.toJSON().toString();
            } catch (Exception e) {
                log.error("Can't load certificate from the metadata from text", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Can't load certificate: " + e.getMessage()).build();
            }
        }
        return Response.ok(idpData).build();
    }


    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response putSAML(SAMLConfig samlConfig, @Context HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            log.error("Unauthorized attempt to save config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A one-element array lets the lambda set the response body. It stays "{}" on success and
        // becomes the exception message on failure, while the status is 200 either way.
        final String[] response = {"{}"};
        // Loading the stored keys, merging them in and saving all happen in one transaction
        // callback; the returned samlConfig is not used.
        transactionTemplate.execute(() -> {

            try {
                String storedPrivateKey = "";
                String storedPublicKey = "";

                // load the stored keys so the submitted ones are replaced by them
                String stored = samlStorage.getFromDatabaseWithSensitiveData();
                if (stored != null && !stored.isEmpty()) {
                    JSONObject storedJob = new JSONObject(stored);
                    if (storedJob.has("idps")) {
                        JSONArray storedIdps = storedJob.getJSONArray("idps");
                        // When several IdPs are stored, each pass overwrites the two locals, so
                        // the keys of the last IdP are kept. With none stored, both stay empty
                        // strings.
                        for (JSONObject storedIdp : storedIdps.objects()) {
                            storedPublicKey = samlStorage.getJsonString(storedIdp, "samlSPCertificate", "");
                            storedPrivateKey = samlStorage.getJsonString(storedIdp, "samlPrivateKey", "");
                        }
                    }
                }

                // The submitted properties string must parse as a JSON object holding an idps
                // array. Otherwise the exception is caught below and nothing is saved.
                JSONObject job = new JSONObject(samlConfig.getProperties());
                JSONArray requestIdps = job.getJSONArray("idps");

                // This must run before putIntoDatabase so that keys sent by the client are not
                // persisted; every submitted IdP receives the same stored pair.
                ensureValidPublicPrivateKeys(requestIdps, storedPrivateKey, storedPublicKey);
                samlStorage.putIntoDatabase(job.toString());
                UserProfile user = userManager.getRemoteUser(request);

                if (user != null) {
                    log.warn(String.format("SAML config saved by %s", user.getUsername()));
                }
            } catch (Exception e) {
                // Only the message is logged here, without the stack trace.
                log.error("Failed to put SAML: " + e.getMessage());
                response[0] = e.getMessage();
            }
            return samlConfig;
        });

        return Response.ok(response[0], MediaType.APPLICATION_JSON_TYPE).build();
    }


    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSAML(@Context HttpServletRequest request) {
        // This endpoint and getGroups accept isAdmin, which is a different check from the
        // isSystemAdmin used by the write and metadata endpoints.
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction() {
                        SAMLConfig samlConfig = new SAMLConfig();
                        String data = samlStorage.getFromDatabaseWithoutSensitiveData();
                        // With nothing stored, the default configuration is returned in its place.
                        if (data == null)
                            data = samlStorage.getDefaultUnparsedData();
                        samlConfig.setProperties(data);

                        return samlConfig;
                    }
                })
        ).build();
    }


    @GET
    @Path("/groups")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroups(@Context HttpServletRequest request) {
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction() {
                        SAMLConfig samlConfig = new SAMLConfig();
                        // Reads the sensitive copy but strips only samlPrivateKey, so the SP
                        // certificate stays in the result; a null or empty stored value passes
                        // through unchanged.
                        samlConfig.setProperties(withoutPrivateKeys(samlStorage.getFromDatabaseWithSensitiveData()));

                        return samlConfig;
                    }
                })
        ).build();
    }

    @PUT
    @Path("/certificate/generate")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response generateSLOKeys(@Context HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            log.debug("Request to generate certificate was unauthorized. System Admin privileges are required.");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        log.debug("Generating new SP certificate and private keys");

        // The application base URL becomes the certificate subject.
        final String subject = applicationInfoService.getBaseUrl();
        final SAMLEntity samlEntity = new SAMLEntity();

        try {
            // Fills samlEntity with the new certificate and private key values read below. Any
            // failure gives a 500 with no body, and the database is not touched.
            SAMLX509CertificateManager.generateCertificate(samlEntity, subject);
        } catch (Exception e) {
            log.error("Could not generate certificate");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        final String certificateKey = samlEntity.getSPCertificateValue();
        final String privateKey = samlEntity.getPrivateKeyValue();

        log.debug("Attempting to update database entry with new keys");

        // The callback yields true only once the keys have been written; the cast unboxes its
        // Boolean result.
        final boolean updatedDatabase = (boolean) transactionTemplate.execute(() -> {
            String stored = samlStorage.getFromDatabaseWithSensitiveData();
            // Empty storage is first seeded with the default data and saved, so the keys below
            // have IdP entries to go into.
            if (stored == null || stored.isEmpty()) {
                try {
                    // No saved data yet, so we add the default before we add our generated keys into it
                    stored = samlStorage.getDefaultUnparsedData();
                    samlStorage.putIntoDatabase(stored);
                } catch (SAMLParserException e) {
                    log.error("Failed to put default saml data into database");
                    return false;
                }
            }

            JSONObject job = new JSONObject(stored);
            // Without an idps array there is nowhere to put the keys, so false is returned and
            // nothing more is written.
            if (!job.has("idps")) {
                return false;
            }
            JSONArray idps = job.getJSONArray("idps");
            // Every stored IdP receives the same certificate and private key.
            for (JSONObject idp : idps.objects()) {
                idp.put("samlSPCertificate", certificateKey);
                idp.put("samlPrivateKey", privateKey);
            }

            try {
                samlStorage.putIntoDatabase(job.toString());
            } catch (SAMLParserException e) {
                log.error("Failed to update database", e);
                return false;
            }

            return true;
        });

        // The status is 200 either way, and callers tell the outcome apart by samlSPCertificate
        // versus error. The private key is never placed in the response.
        JSONObject out = new JSONObject();
        if (updatedDatabase) {
            out.put("samlSPCertificate", certificateKey);
        } else {
            log.warn("Failed to update database with new keys");
            out.put("error", "There was an issue storing new keys, please try again");
        }

        return Response.ok(out.toString()).build();
    }

    @GET
    @Path("/shoulddisplaysamlbutton")
    @Produces({MediaType.APPLICATION_JSON})
    @UnrestrictedAccess
    public Response shouldDisplaySamlButton(@Context HttpServletRequest request) {
        // Reachable without login: a 200 means show the button, and a 303 with no Location header
        // means hide it.
        if (shouldDisplaySamlButton()) {
            log.debug("SAML Login Button enabled");
            return Response.ok().build();
        }
        return Response.status(Response.Status.SEE_OTHER).build();
    }

    /**
     * The checks run in order and return at the first failure, so the stored entity is only loaded
     * once the licence is valid.
     */
    private boolean shouldDisplaySamlButton() {
        // Function to determine if we should present the SAML login button/question mark on the user UI login interface
        // Only presents saml button if the:
        // - licence is valid
        // - saml config exists
        // - saml login button setting is enabled
        // - saml is enabled / activated

        if (!this.licenceStateManager.validateCyviNoLicence()) {
            log.debug("Not presenting saml login button because cyvino licence invalid");
            return false;
        }

        SAMLEntity samlEntity = samlStorage.getSAMLEntity();

        if (samlEntity == null) {
            log.debug("Not presenting saml login button because no entity is stored");
            return false;
        }

        if (!samlEntity.isSamlAllow()) {
            log.debug("Not presenting saml login button because saml is not enabled");
            return false;
        }

        if (!samlEntity.isSamlLoginButton()) {
            log.debug("Not presenting saml login button, because login button setting not enabled");
            return false;
        }

        log.debug("Setting saml login button condition to true in url params");
        return true;
    }

    /**
     * JAXB-mapped wrapper used both as the putSAML request body and as the response of the GET
     * endpoints. properties carries the whole configuration as one JSON string, not as nested
     * JSON.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class SAMLConfig {
        /**
         * Starts as an empty string rather than null, so an instance that was never filled still
         * has a value.
         */
        @XmlElement
        private String properties = "";

        public String getProperties() {
            return properties;
        }

        public void setProperties(String properties) {
            this.properties = properties;
        }
    }

    /**
     * Populate each IDP with our public and private key that we saved in the database, instead of the
     * public and private key that was submitted for it.
     */
    private void ensureValidPublicPrivateKeys(JSONArray requestIdps, String storedPrivateKey, String storedPublicKey) {
        // The stored pair replaces whatever the request held, including empty strings when nothing
        // was stored.
        for (JSONObject requestIdp : requestIdps.objects()) {
            requestIdp.put("samlSPCertificate", storedPublicKey);
            requestIdp.put("samlPrivateKey", storedPrivateKey);
        }
    }

    /**
     * Removes samlPrivateKey from every IdP entry; data without an idps key is re-serialised
     * unchanged. Non-empty input must be JSON object text, or the JSONObject constructor throws.
     */
    private static String withoutPrivateKeys(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        JSONObject job = new JSONObject(data);
        if (job.has("idps")) {
            for (JSONObject idp : job.getJSONArray("idps").objects()) {
                idp.remove("samlPrivateKey");
            }
        }
        return job.toString();
    }
}
