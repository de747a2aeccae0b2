/*
 * Produces a CAdES ESXLong signature with a smart card, for either a text payload or a
 * Base64-encoded file. It writes the encoded CMS into a Signed folder under the working directory
 * and returns it as Base64URL. The result object is built before the try, so DigitKey and Id are
 * echoed back even on failure. Inside the try the steps run in a fixed order: content selection,
 * parameter setup, card signing, logout, encoding and file output. Any exception becomes an
 * unsuccessful result carrying the exception message instead of propagating.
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;

public class CadesSignEngine implements ISignEngine {
    @Override
    public FunctionResultWithData<CompleteSign> sign(SignParameter signParameter, String pin, SmartCardManager smartCardManager){
        var signResult = new FunctionResultWithData<CompleteSign>();
        signResult.setData(new CompleteSign());
        signResult.getData().setDigitKey(signParameter.getDigitKey());
        signResult.getData().setId(signParameter.getId());
        try{
            Logger.info("Starting CAdES signing process for DigitKey: " + signParameter.getDigitKey());
            
            // Both folders are resolved against the JVM working directory, so the output location
            // depends on where the process was started; mkdirs also creates missing parents, and
            // its boolean result is not checked.
            String baseDir = System.getProperty("user.dir");
            String toBeSignedFolder = Paths.get(baseDir, "ToBeSigned").toString();
            String signedFolder = Paths.get(baseDir, "Signed").toString();
            var toBeSignedFolderFile = new File(toBeSignedFolder);
            if(toBeSignedFolderFile.exists() == false){
                toBeSignedFolderFile.mkdirs();
                Logger.debug("Created input folder");
            }
            var signedFolderFile = new File(signedFolder);
            if(signedFolderFile.exists() == false){
                signedFolderFile.mkdirs();
                Logger.debug("Created output folder");
            }


            BaseSignedData bs = new BaseSignedData();

            SignableByteArray contentToBeSigned = null;

            // Data content is used only when the type is Data and the string is non-empty. A File
            // request with empty FileBase64, or a type that does not match its payload, leaves
            // contentToBeSigned null and falls to the warning branch.
            if (signParameter.getRequestType() == SignRequestType.Data && signParameter.getData() != null && !signParameter.getData().isEmpty()){
                Logger.debug("Processing data-based signing request");
                var content = signParameter.getData();
                // The text is encoded as ASCII bytes, and the size logged below counts characters.
                contentToBeSigned = new SignableByteArray(content.getBytes("ASCII"));
                Logger.debug("Data content size: " + content.length() + " characters");
            }
            else if (signParameter.getRequestType() == SignRequestType.File && signParameter.getFileBase64() != null && !signParameter.getFileBase64().isEmpty()){
                Logger.debug("Processing file-based signing request");
                var base64Content = signParameter.getFileBase64();
                // The basic decoder throws IllegalArgumentException on invalid characters or
                // padding, which the outer catch turns into a failed result.
                var fileContent = Base64.getDecoder().decode(base64Content);
                contentToBeSigned = new SignableByteArray(fileContent);
                Logger.debug("File content size: " + fileContent.length + " bytes");
            }
            if (contentToBeSigned != null){
                Logger.debug("Adding content to BaseSignedData");
                bs.addContent(contentToBeSigned);

                var parameters = new HashMap<String, Object>();
                // Certificate validation before signing is switched off, while the timestamp
                // settings and validation policy are still passed to addSigner.
                parameters.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false );
                boolean checkQcStatement = true;
                Logger.debug("Setting up timestamp and certificate validation");
                // getTSSettings dereferences the timestamp parameter, so a request without one
                // fails here; getPolicy may also rewrite certval-policy.xml the first time it
                // runs.
                parameters.put(EParameters.P_TSS_INFO, SignEngineHelper.getTSSettings(signParameter.getTimeStamp()));
                parameters.put(EParameters.P_CERT_VALIDATION_POLICY, SignEngineHelper.getPolicy());
                Logger.debug("Getting signature certificate (QC Statement check: " + checkQcStatement + ")");
                // The flag passed here is the QC Statement check value logged above; the
                // certificate is fetched before the PIN is used.
                var cert = smartCardManager.getSignatureCertificate(checkQcStatement);
                Logger.debug("Certificate obtained successfully");
                
                try {
                    Logger.debug("Getting signer from smart card");
                    var signer = smartCardManager.getSigner(pin, cert);
                    Logger.info("Adding signer and performing CAdES signature");
                    bs.addSigner(ESignatureType.TYPE_ESXLong, cert, signer, null, parameters);
                } finally {
                    Logger.debug("Logging out from smart card");
                    // Logout happens right after signing, or its failure, and before encoding, so
                    // the card session is not kept open longer than needed.
                    smartCardManager.logout();
                }

                Logger.debug("Getting encoded signature data");
                var signedHashRaw = bs.getEncoded();
                Logger.debug("Signed data size: " + signedHashRaw.length + " bytes");
                
                signResult.getData().setSignedHash(toBase64Url(signedHashRaw));
                Logger.debug("Converted signed data to Base64URL format");
                
                // Only File requests get a fresh random .p7s name; for Data requests the path
                // below uses whatever name CompleteSign already holds.
                if (signParameter.getRequestType() == SignRequestType.File){
                    signResult.getData().setSignedFileName(UUID.randomUUID().toString() + ".p7s" );
                    Logger.debug("Generated output filename: " + signResult.getData().getSignedFileName());
                }
                var signedFilePath = Paths.get(signedFolder, signResult.getData().getSignedFileName()).toString();
                // Files.write creates or truncates the target with the same raw bytes that are
                // returned, so the file is binary. An I/O failure here reports failure even though
                // the card signature was already made.
                Files.write(Paths.get(signedFilePath), signedHashRaw);
                Logger.debug("Signed file saved to: " + signedFilePath);
                
                signResult.setSuccess(true);
                signResult.setMessage("İmzalama işlemi başarıyla tamamlandı.");
                Logger.info("CAdES signing completed successfully");
            }
            else{
                Logger.warning("CAdES signing validation failed - no content to sign");
                Logger.warning("Request type: " + signParameter.getRequestType());
                Logger.warning("Has Data: " + (signParameter.getData() != null && !signParameter.getData().isEmpty()));
                Logger.warning("Has FileBase64: " + (signParameter.getFileBase64() != null && !signParameter.getFileBase64().isEmpty()));
                signResult.setSuccess(false);
                signResult.setMessage("İmzalanacak data içeriği bulunamadı.");
            }
        }
        catch (Exception ex){
            // ex.getMessage() can be null, in which case the result message is null too.
            Logger.error("CAdES signing failed: " + ex.getMessage());
            Logger.error("Stack trace: " + getStackTrace(ex));
            signResult.setSuccess(false);
            signResult.setMessage(ex.getMessage());
        }
        return signResult;
    }

    /**
     * Renders the full stack trace, including causes, into a string for the logger.
     */
    private String getStackTrace(Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Converts to unpadded URL-safe Base64: trailing '=' characters are stripped first, then '+'
     * becomes '-' and '/' becomes '_'. Example: bytes 0xFB 0xFF encode to "+/8=", which becomes
     * "-_8".
     */
    public static String toBase64Url(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data).replaceAll("=+$", "").replace('+', '-').replace('/', '_');
    }
}
