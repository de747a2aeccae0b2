/*
 * Signs a Base64-supplied PDF with a smart card by embedding a CAdES-detached signature through
 * PDFBox, and returns the incrementally saved PDF. PDFBox drives the flow: addSignature registers
 * a callback, and saveIncremental calls it with the byte range to be signed. Inside the callback
 * the ESYA library builds a BES-level CMS using the card's signer. The card session is logged out
 * in a finally once the document is closed. The signed PDF is written to a fixed file in the
 * working directory and returned as standard Base64, while failed checks and exceptions become
 * unsuccessful results.
 */
package com.seltarix.client.signengine;

import com.seltarix.client.dtos.CompleteSign;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.SignParameter;
import com.seltarix.client.enums.SignRequestType;
import com.seltarix.client.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class PadesSignEngine implements ISignEngine {

    @Override
    public FunctionResultWithData<CompleteSign> sign(SignParameter signParameter, String pin,
                                                     SmartCardManager smartCardManager) {
        var signResult = new FunctionResultWithData<CompleteSign>();
        signResult.setData(new CompleteSign());
        signResult.getData().setDigitKey(signParameter.getDigitKey());
        signResult.getData().setId(signParameter.getId());
        try {
            Logger.info("Starting PAdES signing process for DigitKey: " + signParameter.getDigitKey());
            
            // All four conditions must hold: File type, a non-empty name whose extension contains
            // "pdf", and non-empty Base64. The extension keeps its dot and the match is
            // case-sensitive, so "report.pdf" and "report.pdfx" pass, while "report.PDF" (".PDF")
            // and "pdf" with no dot ("") fall to the warning branch.
            if (signParameter.getRequestType() == SignRequestType.File &&
                    signParameter.getFileName() != null && !signParameter.getFileName().isEmpty() &&
                    getFileExtension(signParameter.getFileName()).contains("pdf") &&
                    signParameter.getFileBase64() != null && !signParameter.getFileBase64().isEmpty()) {
                
                Logger.debug("Processing PDF file: " + signParameter.getFileName());
                Logger.debug("File extension: " + getFileExtension(signParameter.getFileName()));
                // Decoding errors throw IllegalArgumentException and end in the catch; the bytes
                // are first checked as a PDF when Loader.loadPDF parses them.
                var fileContent = Base64.getDecoder().decode(signParameter.getFileBase64());
                Logger.debug("PDF file size: " + fileContent.length + " bytes");
                
                var input = new ByteArrayInputStream(fileContent);
                var output = new ByteArrayOutputStream();
                Logger.debug("Creating PDF reader and signer");
                // The certificate is read before the PDF is parsed and before the try whose
                // finally logs out, so an exception here reaches the catch without a logout call.
                var cert = smartCardManager.getSignatureCertificate(true);
                // try-with-resources closes the document before the finally runs, so logout
                // follows both signing and closing.
                try (var document = Loader.loadPDF(new RandomAccessReadBuffer(input))) {
                    var signer = smartCardManager.getSigner(pin, cert);
                    var signature = new PDSignature();
                    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                    signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
                    // The signing date in the PDF dictionary comes from the local clock and the
                    // default time zone.
                    signature.setSignDate(Calendar.getInstance());
                    // The detached CMS covers the byte range that PDFBox hands over.
                    document.addSignature(signature, content -> {
                        try {
                            var signedData = new BaseSignedData();
                            // content is the stream PDFBox supplies for the signed byte ranges;
                            // readAllBytes loads all of it into memory.
                            signedData.addContent(new SignableByteArray(content.readAllBytes()), false);
                            // BES level with an empty parameter map, so no timestamp or validation
                            // policy is supplied here, unlike the CAdES engine.
                            signedData.addSigner(ESignatureType.TYPE_BES, cert, signer, null, new HashMap<>());
                            return signedData.getEncoded();
                        } catch (ESYAException e) {
                            // The PDFBox callback may only throw IOException, so library
                            // exceptions are wrapped, keeping both message and cause.
                            throw new IOException(e.getMessage(), e);
                        }
                    });
                    // Appends the signature as an incremental update after the original bytes;
                    // this call is what runs the callback above.
                    document.saveIncremental(output);
                } finally {
                    smartCardManager.logout();
                }

                var signedFileContent = output.toByteArray();
                Logger.debug("Signed PDF size: " + signedFileContent.length + " bytes");
                
                // Every call overwrites the same signedDocument.pdf in the working directory,
                // which is unrelated to the random name returned below.
                String outputPath = Paths.get(System.getProperty("user.dir"), "signedDocument.pdf").toString();
                Files.write(Paths.get(outputPath), signedFileContent);
                Logger.debug("Signed PDF saved to: " + outputPath);
                
                signResult.setSuccess(true);
                signResult.setMessage("İmzalama İşlemi başarıyla yapıldı.");
                // Standard padded Base64 of the whole signed PDF, whereas the CAdES engine returns
                // Base64URL.
                signResult.getData().setSignedHash(Base64.getEncoder().encodeToString(signedFileContent));
                signResult.getData().setSignedFileName(UUID.randomUUID().toString() + ".pdf");
                Logger.info("PAdES signing completed successfully");
                Logger.debug("Output file name: " + signResult.getData().getSignedFileName());
            } else {
                Logger.warning("PAdES signing validation failed");
                Logger.warning("Request type: " + signParameter.getRequestType());
                Logger.warning("File name: " + (signParameter.getFileName() != null ? signParameter.getFileName() : "null"));
                Logger.warning("File extension: " + (signParameter.getFileName() != null && !signParameter.getFileName().isEmpty() ? getFileExtension(signParameter.getFileName()) : "null"));
                Logger.warning("Has FileBase64: " + (signParameter.getFileBase64() != null && !signParameter.getFileBase64().isEmpty()));
                signResult.setSuccess(false);
                signResult.setMessage("Pades imza için pdf doküman içeriği bulunamadı");
            }
        } catch (Exception ex) {
            Logger.error("PAdES signing failed: " + ex.getMessage());
            Logger.error("Stack trace: " + getStackTrace(ex));
            signResult.setSuccess(false);
            signResult.setMessage(ex.getMessage());
        }
        return signResult;
    }

    /**
     * Returns the last extension including its dot, or empty when there is no dot, or the dot is
     * the first or last character: "a.b.pdf" gives ".pdf", ".pdf" gives "", and "a." gives "".
     */
    private String getFileExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            return fileName.substring(dotIndex);
        }
        return "";
    }

    private String getStackTrace(Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }
}
