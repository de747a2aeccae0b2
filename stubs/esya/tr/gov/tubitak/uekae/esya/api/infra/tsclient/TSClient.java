/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * RFC 3161 client over HTTP. The account goes as HTTP basic authentication.
 */
public final class TSClient {
    private TSClient() {
    }

    /**
     * A timestamp token over the SHA-256 digest of the data.
     */
    public static TimeStampToken timestamp(TSSettings settings, byte[] data) throws ESYAException {
        if (settings == null || settings.getHostUrl() == null || settings.getHostUrl().isEmpty()) {
            throw new ESYAException("Zaman damgası sunucusu belirtilmedi");
        }
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, digest,
                    new BigInteger(64, new SecureRandom()));

            HttpURLConnection connection = (HttpURLConnection) new URL(settings.getHostUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            String account = settings.getCustomerId() + ":" + settings.getCustomerPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            if (connection.getResponseCode() != 200) {
                throw new ESYAException("Zaman damgası sunucusu HTTP " + connection.getResponseCode() + " döndü");
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new ESYAException("Zaman damgası alınamadı: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (ESYAException e) {
            throw e;
        } catch (Exception e) {
            throw new ESYAException("Zaman damgası alınamadı: " + e.getMessage(), e);
        }
    }
}
