/*
 * Shared setup for the signature engines: picks an engine for a signature type and prepares the
 * ESYA validation policy, timestamp settings and XML signature config from files in the working
 * directory. The policy file is rewritten in place the first time its folder placeholder is found,
 * so later calls only read it. The XML config is instead filled into a temporary copy on every
 * call. Failures while reading or writing these files are rethrown as RuntimeException.
 */
package com.seltarix.client.signengine;

import com.seltarix.client.dtos.TimeStampParameter;
import com.seltarix.client.enums.SignTypeEnum;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.config.Config;

public class SignEngineHelper {
    /**
     * A null enum throws NullPointerException at the switch; any value not listed returns null,
     * which callers must check.
     */
    public static ISignEngine getSignEngine(SignTypeEnum signTypeEnum) {
        switch (signTypeEnum) {
            case Cades:
                return new CadesSignEngine();
            case Pades:
                return new PadesSignEngine();
            case Xades:
                return new XadesSignEngine();
            default:
                return null;
        }
    }

    public static ValidationPolicy getPolicy() {
        try {
            // replacePolicy runs first, so the placeholder is filled before the policy is parsed;
            // try-with-resources closes the stream even if parsing fails.
            try (var stream = new FileInputStream(replacePolicy())) {
                return PolicyReader.readValidationPolicy(stream);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to read validation policy", e);
        }

    }
    
    // Fills the root certificate folder placeholder in the policy file and returns its path
    public static String replacePolicy(){
        try {
            var baseDir = System.getProperty("user.dir");
            Path policyPath = Paths.get(baseDir, "certval-policy.xml");
            String policyContent = new String(Files.readAllBytes(policyPath));
            // The check makes the rewrite one-time: after the first substitution the file has no
            // placeholder left and is only read. Reading and writing use the platform default
            // charset, and the filled content is printed to standard output.
            if(policyContent.contains("@Application_Certificate_Data_Folder")){
                policyContent = policyContent.replace("@Application_Certificate_Data_Folder", Paths.get(baseDir, "RootCerts").toString());
                System.out.println(policyContent);
                Files.write(policyPath, policyContent.getBytes());
            }
            return policyPath.toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to replace policy", e);
        }
    }
    public static TSSettings getTSSettings(TimeStampParameter timeStampParameter) {
        // A null timestamp parameter throws NullPointerException here.
        return new TSSettings(timeStampParameter.getUrl(), timeStampParameter.getUserId(), timeStampParameter.getPassword());
    }

    // Fills the timestamp placeholders of the XML signature config file into a copy beside it and
    // loads that, so the file itself keeps its placeholders for the next request
    public static Config getXadesConfig(TimeStampParameter timeStampParameter) {
        try {
            // Calling replacePolicy first means the policy file on disk is already filled before
            // the config is loaded.
            replacePolicy();
            var baseDir = System.getProperty("user.dir");
            var xadesConfigPath = Paths.get(baseDir, "xmlsignature-config.xml");
            var configContent = new String(Files.readAllBytes(xadesConfigPath));
            if(configContent.contains("@TimeStampUrl")){
                // String.replace throws NullPointerException if the URL or password is null,
                // whereas the user id goes through String.valueOf, so a null user id becomes the
                // text "null".
                configContent = configContent.replace("@TimeStampUrl", timeStampParameter.getUrl());
            }
            if(configContent.contains("@TimeStampPassword")){
                configContent = configContent.replace("@TimeStampPassword", timeStampParameter.getPassword());
            }
            if(configContent.contains("@TimeStampUserId")){
                configContent = configContent.replace("@TimeStampUserId", String.valueOf(timeStampParameter.getUserId()));
            }
            // createTempFile adds a random part to the name, so concurrent calls get separate
            // copies; the copy is deleted in the finally as soon as the Config constructor returns
            // or throws.
            var filledConfigPath = Files.createTempFile(Paths.get(baseDir), "xmlsignature-config", ".xml");
            try {
                Files.write(filledConfigPath, configContent.getBytes());
                return new Config(filledConfigPath.toString());
            } finally {
                Files.deleteIfExists(filledConfigPath);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get XCades config", e);
        }
    }
}
