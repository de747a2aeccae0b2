/*
 * Signs an XML document on the smart card as an enveloped XAdES signature, with timestamp settings
 * taken from the request. It picks the content from the request type, takes the signature
 * certificate and a signer unlocked with the PIN from SmartCardManager, and always logs out of the
 * card once signing ends. Any failure is caught and returned as an unsuccessful result, so sign
 * never throws to its caller.
 */
package com.seltarix.client.signengine;

import com.seltarix.client.dtos.CompleteSign;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.SignParameter;
import com.seltarix.client.enums.SignRequestType;
import com.seltarix.client.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignature;

/**
 * Produces an enveloped, time-stamped XAdES signature over an XML document given as text or as a
 * Base64 file. It saves the signed document under the "Signed" folder and returns it as
 * Base64URL.
 */
public class XadesSignEngine implements ISignEngine {
    @Override
    public FunctionResultWithData<CompleteSign> sign(SignParameter signParameter, String pin, SmartCardManager smartCardManager) {
        // DigitKey and Id are copied before any step that can fail, so even a failed result can be
        // matched to its request.
        var signResult = new FunctionResultWithData<CompleteSign>();
        signResult.setData(new CompleteSign());
        signResult.getData().setDigitKey(signParameter.getDigitKey());
        signResult.getData().setId(signParameter.getId());
        try {
            Logger.info("Starting XAdES signing process for DigitKey: " + signParameter.getDigitKey());

            // Both folders are resolved against the working directory of the process, not against
            // the location of the program.
            String baseDir = System.getProperty("user.dir");
            String signedFolder = Paths.get(baseDir, "Signed").toString();
            var toBeSignedFolderFile = new File(Paths.get(baseDir, "ToBeSigned").toString());
            if (toBeSignedFolderFile.exists() == false) {
                toBeSignedFolderFile.mkdirs();
                Logger.debug("Created input folder");
            }
            var signedFolderFile = new File(signedFolder);
            if (signedFolderFile.exists() == false) {
                signedFolderFile.mkdirs();
                Logger.debug("Created output folder");
            }

            // Stays null unless the request type has matching non-empty content; a null document
            // leads to the "no content" failure below.
            byte[] document = null;
            // Data requests sign the given text as UTF-8 bytes, so the logged character count can
            // differ from the byte count for non-ASCII text.
            if (signParameter.getRequestType() == SignRequestType.Data && signParameter.getData() != null && !signParameter.getData().isEmpty()) {
                Logger.debug("Processing data-based signing request");
                document = signParameter.getData().getBytes(StandardCharsets.UTF_8);
                Logger.debug("Data content size: " + signParameter.getData().length() + " characters");
            }
            else if (signParameter.getRequestType() == SignRequestType.File && signParameter.getFileBase64() != null && !signParameter.getFileBase64().isEmpty()) {
                Logger.debug("Processing file-based signing request");
                // Malformed Base64 throws IllegalArgumentException, which the outer catch turns
                // into a failed result carrying that message.
                document = Base64.getDecoder().decode(signParameter.getFileBase64());
                Logger.debug("File content size: " + document.length + " bytes");
            }
            if (document != null) {
                Logger.debug("Setting up timestamp configuration");
                var config = SignEngineHelper.getXadesConfig(signParameter.getTimeStamp());
                Logger.debug("Getting signature certificate (QC Statement check: true)");
                // The certificate is looked up before login; if none is found, the exception skips
                // the finally block below, because it has not been entered yet.
                var cert = smartCardManager.getSignatureCertificate(true);
                byte[] signedDocument;
                // The finally block logs out of the card whether getSigner or signEnveloped
                // succeeds or throws; an exception still goes on to the outer catch after logout.
                try {
                    Logger.debug("Getting signer from smart card");
                    var signer = smartCardManager.getSigner(pin, cert);
                    Logger.info("Performing XAdES signature");
                    signedDocument = new XMLSignature(config).signEnveloped(document, cert, signer);
                } finally {
                    Logger.debug("Logging out from smart card");
                    smartCardManager.logout();
                }
                Logger.debug("Signed document size: " + signedDocument.length + " bytes");

                // The signed XML itself, not a hash, is returned in Base64URL form through the
                // signedHash field.
                signResult.getData().setSignedHash(CadesSignEngine.toBase64Url(signedDocument));
                // Replaces the random .p7s name that CompleteSign starts with, keeping the random
                // part but marking the file as XML.
                signResult.getData().setSignedFileName(UUID.randomUUID().toString() + ".xml");
                var signedFilePath = Paths.get(signedFolder, signResult.getData().getSignedFileName());
                // Written only after the card is logged out; a write error makes the result fail
                // even though the signature was made.
                Files.write(signedFilePath, signedDocument);
                Logger.debug("Signed file saved to: " + signedFilePath);

                signResult.setSuccess(true);
                signResult.setMessage("İmzalama işlemi başarıyla tamamlandı.");
                Logger.info("XAdES signing completed successfully");
            }
            else {
                Logger.warning("XAdES signing validation failed - no content to sign");
                Logger.warning("Request type: " + signParameter.getRequestType());
                signResult.setSuccess(false);
                signResult.setMessage("İmzalanacak XML içeriği bulunamadı.");
            }
        }
        catch (Exception ex) {
            Logger.error("XAdES signing failed: " + ex.getMessage());
            Logger.error("Stack trace: " + getStackTrace(ex));
            signResult.setSuccess(false);
            // The user sees the exception's own message, which may be null.
            signResult.setMessage(ex.getMessage());
        }
        return signResult;
    }

    private String getStackTrace(Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }
}
